/*
 * Demo screen that asks for storage write permission and then, by request code, starts either one
 * download with progress callbacks or a batch of five through DownloadHelper. DUtils is set up
 * first because the database layer reads its context. A receiver registered for the action
 * "jzt.b2b.download" appends the id of each FileInfo it receives to the second text view. It is
 * registered in onCreate and removed in onDestroy.
 */
package com.garneno.b2b.down;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garneno.b2b.down.db.FileInfo;
import com.garneno.b2b.down.utils.DUtils;
import com.garneno.b2b.down.utils.DownloadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private TextView textView;
    private TextView textView2;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only touches the views while
     * this activity exists.
     */
    private MyBroadcast broadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before anything touches DBManager, because its SQLiteOpenHelper field is built
        // from the DUtils context when that singleton is first created.
        DUtils.getInstance().init(this);

        textView = findViewById(R.id.text);
        textView2 = findViewById(R.id.text2);

        broadcast = new MyBroadcast();
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with exactly this action reach MyBroadcast, and the extra it reads is
        // keyed "info".
        filter.addAction("jzt.b2b.download");
        registerReceiver(broadcast, filter);
    }

    /**
     * Both buttons only request the permission. The work starts in onRequestPermissionsResult,
     * chosen by the request code: 101 here and 102 in submit.
     */
    public void doDown(View view) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
    }

    public void submit(View view) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so the first result is the only one; a cancelled
        // request has none.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A denied permission starts nothing, and an unknown request code is ignored.
            switch (requestCode) {
                case 101:
                    // Single download with id "1000", saved under the cache directory with a fixed
                    // file name and an expected MD5. The listener callbacks become status text on
                    // the first view, and progress shows the raw float value.
                    DownloadHelper.getInstance().downFile("1000", "http://downloads.example/download/app.apk?v=1_{1.48.0}_1614223121", this.getCacheDir() + File.separator + "__uni__APP_ID.wgt", "77eb0231d757a05056a25aaa92b311eb", new DownloadHelper.DownLoadListener() {

                        @Override
                        public void onStart() {
                            textView.setText("开始下载");
                        }

                        @Override
                        public void progress(float v) {
                            textView.setText("下载进度：" + v);
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onFinish(String s) {
                            textView.setText("下载完成");
                        }

                        @Override
                        public void onError(Throwable e) {
                            textView.setText("下载异常:" + e.getMessage());
                        }
                    });
                    break;
                case 102:
                    String[] urls = {
                            "http://downloads.example/download/app.apk?v=1_{1.48.0}_1614223121",
                            "https://gimg2.baidu.com/image_search/src=http%3A%2F%2Fa3.att.hudong.com%2F02%2F38%2F01300000237560123245382609951.jpg&refer=http%3A%2F%2Fa3.att.hudong.com&app=2002&size=f9999,10000&q=a80&n=0&g=0n&fmt=jpeg?sec=1617179041&t=016b1a996dc71867259e92dba9f0377c",
                            "https://gimg2.baidu.com/image_search/src=http%3A%2F%2Fimage.biaobaiju.com%2Fuploads%2F20190508%2F15%2F1557300565-KLtEQqfPgj.jpg&refer=http%3A%2F%2Fimage.biaobaiju.com&app=2002&size=f9999,10000&q=a80&n=0&g=0n&fmt=jpeg?sec=1617179091&t=99ac0149d97c2ffcaf82a4e6bef17c39",
                            "https://ss3.baidu.com/9fo3dSag_xI4khGko9WTAnF6hhy/zhidao/pic/item/cc11728b4710b912bac19554c3fdfc0392452213.jpg",
                            "https://ss1.bdstatic.com/70cFuXSh_Q1YnxGkpoWK1HF6hhy/it/u=3551370719,1936559374&fm=26&gp=0.jpg"
                    };
                    List<TaskBean> list = new ArrayList<>();
                    // Five beans, one per URL. The ids run from "1000" to "1004", so the first
                    // shares its id with the single download started by request 101.
                    for (int i = 0; i < 5; i++) {
                        TaskBean bean = new TaskBean();
                        bean.setBusiId("100" + i);
                        bean.setDownUrl(urls[i]);
                        // The save name is the text after the last separator, query included; for
                        // the first URL that gives "app.apk?v=1_{1.48.0}_1614223121".
                        String name=urls[i].substring(urls[i].lastIndexOf(File.separator)+1);
                        bean.setSavePath(this.getCacheDir() + File.separator + name);
                        list.add(bean);
                    }
                    // The whole list goes to DownloadHelper in one call.
                    DownloadHelper.getInstance().submitTask(list);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcast);
    }

    private class MyBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is appended with a list separator, so repeated updates for one download add
            // the same id again.
            FileInfo info = (FileInfo) intent.getSerializableExtra("info");
            textView2.append(info.getId()+"、");
        }
    }

}
