/*
 * Holds string constants; MainActivity opens url when its launching intent carries no "url" extra.
 */
package co.telnofen.bxsdkdemo;

public class Contants {

    public final static String ID = "YOUR_APP_ID";
    public final static String url = "https://h5.youzan.com/wscshop/showcase/homepage?alias=o4JScBkUdN&reft=1561083235751_1561083256253&spm=uc.42789999_f.79239614_f.79239614";


}
