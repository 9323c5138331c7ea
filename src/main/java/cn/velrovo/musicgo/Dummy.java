/*
 * Starts the MusicGo activity and finishes itself in onCreate, so this activity never shows on
 * screen.
 */
package cn.velrovo.musicgo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 虚设的Activity，启动MusicGo后结束自己
 * 
 */
public class Dummy extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MusicGo.class);
        startActivity(intent);
        finish();
    }
}
