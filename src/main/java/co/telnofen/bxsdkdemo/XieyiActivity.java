/*
 * Shows the agreement screen: onCreate only inflates activity_xieyi, so its text and layout come
 * entirely from that resource.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.os.Bundle;

/**
 * 服务条款和用户协议页面，网页调用 android.next() 时打开
 */
public class XieyiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xieyi);
    }
}
