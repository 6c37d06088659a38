/*
 * Wraps a separately installed key remap service, reached through the IRemapAPI binder interface,
 * to assign, read and clear key remaps and shortcut launches for given key codes. The constructor
 * only starts binding. The remote interface becomes usable when RemapServiceConnection stores it
 * and the listener's onKeyRemapCreated fires. Every remap method takes mLock, checks the interface
 * for null and only logs while it is null, so calls made before that callback, after a disconnect
 * or after dispose do nothing. In those cases getRemap returns null. dispose unbinds and releases
 * the context, connection and interface.
 */
package com.mellerix.bhtsdk.keyremap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mellerix.keyremap.IRemapAPI;

public class KeyRemapInvoker {

    public static final int CLEAR_KEY_MODE    =   2;
    private static final int SET_KEY_MODE     =   0;
    private static final int GET_KEY_MODE    =   1;

    /**
     * サービスに接続するためのConnectionです。(非同期)
     */
    private ServiceConnection mConnection = new RemapServiceConnection();
    /**
     * キーリマップライブラリのリスナです。
     */
    private KeyRemapLibrary.KeyRemapListener mKeyRemapListener = null;
    /**
     * リマップAPIです。
     */
    private IRemapAPI mIRemapAPI = null;
    /**
     * 作成したプロセスのコンテキストです。
     */
    private Context mContext = null;

    /**
     * スレッド同期のためのオブジェクトです。
     */
    private final Object mLock = new Object();

    /**
     * コンストラクタです。
     * キーリマップライブラリではなく、キーリマップライブラリ呼び出し用のクラスです。
     *
     * @param context キーリマップライブラリを作成したプロセスのContext
     * @param l キーリマップライブラリ作成時に使うkeyRemapListener
     */
    public KeyRemapInvoker(Context context, KeyRemapLibrary.KeyRemapListener l){
        mContext = context;
        mKeyRemapListener = l;
        Intent intent = new Intent(IRemapAPI.class.getName());
        intent.setComponent(new ComponentName("com.mellerix.keyremap", "com.mellerix.keyremap.RemapService"));
        // bindService only starts the connection; mIRemapAPI stays null until onServiceConnected
        // runs later. If binding is refused, the connection is still unbound so it is not left
        // registered with the context, and dropped so that dispose does not unbind it again.
        if(!context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)){
            context.unbindService(mConnection);
            mConnection = null;
        }
    }

    /**
     * Writes mIRemapAPI only under mLock, so each remap method sees either a complete interface or
     * null and never changes state halfway through a call.
     */
    private class RemapServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //接続が完了した際に呼ばれます。
            //Serviceと通信するためのIPCのためのAPIを取得します。
            synchronized (mLock) {
                mIRemapAPI = IRemapAPI.Stub.asInterface(service);
            }
            // Called after the lock is released. onConnected takes mLock again and calls the
            // listener while holding it; because Java monitors are reentrant, the listener may
            // call setRemap or getRemap on the same thread without deadlocking.
            onConnected();
            Log.d("KeyRemapInvoker", "onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //接続が切れた場合に呼ばれます。
            synchronized (mLock) {
                // The binding stays registered after a disconnect, so Android can deliver
                // onServiceConnected again when the service returns, and the listener is then
                // notified a second time.
                mIRemapAPI = null;
            }
            Log.d("KeyRemapInvoker", "onServiceDisconnected()");
        }
    }

    /**
     * 非同期に接続完了後に呼ばれます。
     */
    private void onConnected() {
        synchronized (mLock) {
            if (mKeyRemapListener != null) {
                mKeyRemapListener.onKeyRemapCreated();
            }
        }
    }

    /**
     * KeyRemapInvoker#setRemap()、KeyRemapInvoker#setRemapShortcut()によって設定されたキーまたは外部アプリケーションを起動するショートカットを解除し、そのキーの元々のキーコードを出力するようにします。
     * @param remapKey キーを解除するキー
     */
    public void clearRemap(int remapKey) {
        synchronized (mLock) {
            if (mIRemapAPI != null) {
                try {
                    // RemoteException is printed and swallowed, so the caller gets no sign that
                    // the clear failed; the same holds for setRemap and setRemapShortcut.
                    mIRemapAPI.clear(remapKey);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("KeyRemapInvoker", "ClearRemap() : mIRemapAPI = null");
            }
        }
    }

    /**
     * このKeyRemapInvokerを使用したクリーンアップ処理をします。
     * 解放されたオブジェクトは再利用しないでください。
     */
    public void dispose() {
        synchronized (mLock) {
            if (mContext != null) {
                // mConnection is null when the constructor's bind was refused, so nothing is
                // unbound twice; clearing mContext makes a second dispose a no-op.
                if (mConnection != null) {
                    mContext.unbindService(mConnection);
                    mConnection = null;
                    mIRemapAPI = null;
                }
                mContext = null;
            }
        }
        // Cleared outside the lock; onConnected checks it for null, so a connection callback
        // arriving afterwards does not reach the listener.
        mKeyRemapListener = null;
    }

    /**
     * 指定したキーの現在の状態（ショートカット、キー、設定されていない）を調べるメソッドです。
     *
     * あらかじめ{@link #setRemap(int, String)}または{@link #setRemapShortcut(int, String)}で設定したstatusが返ります。
     *
     * @param remapKey 状態を取得したいキー
     * @return キーに対して設定された名前
     */
    public String getRemap(int remapKey) {
        // Holds the service's status string first, then is overwritten with the key name or the
        // decorated shortcut label that is returned.
        String retKeyStatus = null; // 汎用の変数として使う
        synchronized (this.mLock) {
            if (mIRemapAPI != null) {
                try {
                    retKeyStatus = mIRemapAPI.getStatus(remapKey);
                    // remapTypeがKey
                    if (retKeyStatus.equals("Key")) {
                        retKeyStatus = mIRemapAPI.getKey(remapKey);
                        if (retKeyStatus.equals("")) {
                            retKeyStatus = "NONE";
                        }
                    } else if (retKeyStatus.equals("Shortcut")) {
                        String shortcut = mIRemapAPI
                            .getShortcut(remapKey);
                        // The title is the text after "TITLE=" (6 characters, hence +6) up to the
                        // next ";", with %20 turned into spaces. For example
                        // "...TITLE=My%20App;..." yields "Shortcut - My App"; with no tag, no
                        // closing ";" or an empty title the result stays "Shortcut".
                        int titleTagIndex = shortcut.indexOf("TITLE=");
                        if (titleTagIndex != -1) {
                            String shortcutTitle = shortcut
                                .substring(titleTagIndex + 6);
                            int titleEndIndex = shortcutTitle.indexOf(";");
                            if (titleEndIndex != -1) {
                                shortcutTitle = shortcutTitle
                                    .substring(0, titleEndIndex);
                                shortcutTitle = shortcutTitle
                                    .replace("%20", " ");
                                if (!shortcutTitle.equals("")) {
                                    retKeyStatus += " - " + shortcutTitle;
                                }
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // A failed remote call yields null, the same result as having no connection.
                    retKeyStatus = null;
                }
            } else {
                Log.d("KeyRemapInvoker", "GetRemap() : mIRemapAPI = null");
            }
        }
        return retKeyStatus;
    }

    /**
     * 第一引数に指定したキーを第二引数に指定したキーで出力するように変更するメソッドです。
     *
     * @param remapKey
     * リマップ先のキーコードを設定するキーコード
     * @param targetKey
     * remapKeyで指定したキーコードの変換先の新しいキーコード
     */
    public void setRemap(int remapKey, String targetKey) {
        synchronized (mLock) {
            if (mIRemapAPI != null) {
                try {
                    mIRemapAPI.setKey(remapKey, targetKey);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("KeyRemapInvoker", "SetRemap() : mIRemapAPI = null");
            }
        }
    }

    /**
     * 第一引数に指定したキーに第二引数に指定したショートカットを設定するメソッドです。
     *
     * @param triggerKey ショートカットを実行するためのトリガーとなるキー
     * @param shortcutUri ショートカット
     */
    public void setRemapShortcut(int triggerKey, String shortcutUri) {
        synchronized (mLock) {
            if (mIRemapAPI != null) {
                try {
                    // shortcutUri is forwarded unchanged; getRemap later reads a TITLE= field from
                    // the stored shortcut string to build its label.
                    mIRemapAPI.setShortcut(triggerKey, shortcutUri);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("KeyRemapInvoker", "setRemapShortcut() : mIRemapAPI = null");
            }
        }
    }
}
