/*
 * Runs the update check for one mini program inside a headless fragment tied to its activity. On
 * creation it posts a request to a private background thread, which queries the update endpoint
 * with the app id and installed version. It then either hands a download task to DownloadHelper or
 * reports that there is no update. Each outcome becomes a numbered message to a main-looper
 * handler, which maps the code to a listener callback. onDestroy clears pending messages and nulls
 * the handler, so later results from either thread are discarded.
 */
package com.garneno.b2b.uniapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garneno.b2b.down.TaskBean;
import com.garneno.b2b.down.utils.DUtils;
import com.garneno.b2b.down.utils.DownloadHelper;
import com.garneno.b2b.down.utils.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DL_LifecycleFragment extends Fragment {

    private HandlerThread thread;
    private Handler workHandler;
    private Handler handler;

    /**
     * Set by getPointAppUpdate before the fragment is committed; messages that arrive while it is
     * null are dropped.
     */
    private DownloadStrategyUtils.LoadListener listener;

    public void setListener(DownloadStrategyUtils.LoadListener listener) {
        this.listener = listener;
    }

    /**
     * The app id travels in the arguments bundle, and onCreate expects it there, so the fragment
     * is meant to be built through this factory.
     */
    public static DL_LifecycleFragment getInstance(String appId) {
        Bundle args = new Bundle();
        args.putString("appId", appId);
        DL_LifecycleFragment fragment = new DL_LifecycleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = getArguments().getString("appId");
        thread = new HandlerThread("loadOne");
        thread.start();
        // Because this handler is bound to the main looper, listener callbacks run on the UI
        // thread whatever thread sent the message.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (listener == null) {
                    return;
                }
                // Codes: 100 start, 200 error carrying a Throwable, 300 finish carrying a map with
                // busiId and hasUpdate, 400 progress carrying a Float, 500 complete.
                switch (msg.what) {
                    case 100:
                        listener.onStart();
                        break;
                    case 200:
                        listener.onError((Throwable) msg.obj);
                        break;
                    case 300:
                        Map<String, Object> map = (Map<String, Object>) msg.obj;
                        listener.loadFinish((String) map.get("busiId"), (Boolean) map.get("hasUpdate"));
                        break;
                    case 400:
                        listener.progress((float) msg.obj);
                        break;
                    case 500:
                        listener.onComplete();
                        break;
                    default:
                        break;
                }
            }
        };
        // Start is queued before the background work is posted, so onStart reaches the listener
        // ahead of any result message.
        sendMessage(100, null);


        workHandler = new Handler(thread.getLooper());
        workHandler.post(() -> {
            try {
                StringBuffer sb = new StringBuffer(Constant.getPointAppUpdateInfoAddress);
                // For app id A with installed version 3, the query is ?appId=A&versionCode=3; when
                // getVersion returns -1 because the app is absent, versionCode is left out.
                sb.append("?").append("appId").append("=").append(appId);
                int versionCode = UniappApiUtils.getVersion(appId);
                if (versionCode > 0) {
                    sb.append("&").append("versionCode").append("=").append(versionCode);
                }
                String data = DownloadStrategyUtils.get(sb.toString());

                // quitSafely lets the task that is running finish, so the parsing and dispatch
                // below still run on this thread.
                thread.quitSafely();

                // A null body from get makes this constructor throw; the catch below reports it as
                // error code 200.
                JSONObject jsonObject = new JSONObject(data);
                boolean hasUpdate = jsonObject.optJSONObject("data").optBoolean("hasUpdate");
                if (hasUpdate) {
                    TaskBean bean = new TaskBean();
                    // busiId is the JSON of appId and the server's versionCode, the same key
                    // DownloadStrategyUtils uses to find the finished file in the database.
                    bean.setBusiId(DownloadStrategyUtils.getBusiId(appId, jsonObject.optJSONObject("data").optInt("versionCode")));
                    bean.setDownUrl(jsonObject.optJSONObject("data").optString("downUrl"));
                    // The file name is the text after the last separator, so a URL ending in
                    // /pkg/app.wgt is saved as app.wgt in the external cache directory.
                    String fileName = bean.getDownUrl().substring(bean.getDownUrl().lastIndexOf(File.separator) + 1);
                    bean.setSavePath(DUtils.getInstance().getContext().getExternalCacheDir().getPath() + File.separator + fileName);
                    bean.setMd5(jsonObject.optJSONObject("data").optString("md5"));
                    // The download fragment is committed on the main thread, with this fragment's activity.
                    handler.post(() -> DownloadHelper.getInstance().downFile(getActivity(), bean, new DownloadStrategyUtils.LoadListener() {
                        @Override
                        public void loadFinish(String busiId, boolean hasUpdate) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("busiId", busiId);
                            map.put("hasUpdate", hasUpdate);
                            sendMessage(300, map);
                        }

                        @Override
                        public void onStart() {
                            // onStart is not forwarded, because the listener already got it
                            // through message 100.
                            super.onStart();
                        }

                        @Override
                        public void progress(float progress) {
                            super.progress(progress);
                            sendMessage(400, progress);
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            sendMessage(200, e);
                        }

                        @Override
                        public void onComplete() {
                            sendMessage(500, null);
                        }
                    }));
                } else {
                    Map<String, Object> map = new HashMap<>();
                    // With no update, busiId still takes the server's versionCode, which optInt
                    // turns into 0 when the field is missing.
                    map.put("busiId", DownloadStrategyUtils.getBusiId(appId, jsonObject.optJSONObject("data").optInt("versionCode")));
                    map.put("hasUpdate", hasUpdate);
                    sendMessage(300, map);
                }

            } catch (Exception e) {
                sendMessage(200, e);
            }
        });
    }

    /**
     * Once onDestroy has cleared the handler, the message is simply dropped.
     */
    private void sendMessage(int what, Object objMsg) {
        // Read once: onDestroy may null the field on the main thread meanwhile.
        Handler handler = this.handler;
        if (handler != null) {
            Message message = Message.obtain();
            message.what = what;
            message.obj = objMsg;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onDestroy() {
        ToastUtils.showToast("onDestroy");
        if (handler != null) {
            // Queued messages are removed before the field is nulled, so nothing posted after
            // destruction reaches the listener.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            // A request that is already running still completes, but sendMessage then drops its
            // results.
            thread.quitSafely();
        }
        super.onDestroy();
    }

}
