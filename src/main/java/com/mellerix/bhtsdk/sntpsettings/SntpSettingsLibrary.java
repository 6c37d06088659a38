/*
 * Gives access to SNTP time synchronisation settings held by a separate service over the
 * ISntpSettingsAPI binder interface. create verifies that the service package is installed and
 * recent enough, then builds an instance that binds to it. The caller receives that instance only
 * through SntpSettingsListener.onSntpSettingsCreated, once the connection callback has stored the
 * remote interface. The public methods throw SntpSettingsException: UNKNOWN when no interface is
 * held, and SERVICE_HAS_STOPPED when a remote call fails. The control calls pass the service's
 * integer reply through errorCodeChkRtnBoolean, which maps -2 to true, other negative values to
 * false, and 0 or above to an exception. destroy unbinds and clears the shared state.
 */
package com.mellerix.bhtsdk.sntpsettings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mellerix.sntpsettingsservice.ISntpSettingsAPI;

import java.util.Objects;

/**
 * SNTPの設定をするためのAPIです。
 */
public class SntpSettingsLibrary {
    private Context mContext = null;

    private SntpSettingsLibrary mSntpSettingsLibrary = null;
    private ISntpSettingsAPI mISntpSettingsAPI = null;

    private static final String TAG = SntpSettingsLibrary.class.getSimpleName();
    private static final String PACKAGE_NAME = "com.mellerix.sntpsettingsservice";
    private static final String SERVICE_NAME = "com.mellerix.sntpsettingsservice.SntpSettingService";

    /**
     * Compared against the installed package's versionCode; the version name is used only in the
     * too-old message.
     */
    private static final int SUPPORT_SERVICE_VERSION_CODE = 1000100;
    private static final String SUPPORT_SERVICE_VERSION_NAME = "1.00.01";

    private ServiceConnection mConnection;
    private SntpSettingsListener mSntpSettingsListener = null;

    private final Object mLock = new Object(); // スレッド同期のためのロックオブジェクト

    /**
     * Service replies of -1 or below are run states; any reply above RTN_SUCCESS is an error code
     * handed to SntpSettingsException.getErrorCode.
     */
    private final int RTN_FALSE = -3;
    private final int RTN_TRUE = -2;
    private final int RTN_SUCCESS = -1;

    /**
     * コンストラクタです。
     * @param intent サービスにバインドするためのIntent
     * @param context Context
     * @param l SntpSettingsListener
     */
    public SntpSettingsLibrary(Intent intent, Context context,
                                     SntpSettingsListener l) throws SntpSettingsException {
        // The connection must exist before bindService, since the same object is later passed to
        // unbindService by destroy.
        mConnection = new SNTPServiceConnection();

        mContext = context;
        mSntpSettingsListener = l;
        // バインドする
        if (!mContext.bindService(intent, mConnection,
            Context.BIND_AUTO_CREATE)) {
            // Releases the connection after a refused bind, and create() throws, since the
            // listener is never called.
            mContext.unbindService(mConnection);
            Log.e(TAG, "SntpSettingsService bindService "
                + " Connection Err");
            throw new SntpSettingsException("SntpSettingsService bindService Connection Err",
                SntpSettingsException.ErrorCode.UNKNOWN);
        }
    }

    private class SNTPServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //接続が完了した際に呼ばれます。
            //Serviceと通信するためのIPCのためのAPIを取得します。
            synchronized (mLock) {
                // Stored under mLock so that onConnected and destroy, which also take the lock,
                // see a consistent interface.
                mISntpSettingsAPI = ISntpSettingsAPI.Stub.asInterface(service);
                Log.i(TAG, "SNTPServiceConnection");
            }
            // 本作成まで完了したことを通知
            onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //接続が切れた場合に呼ばれます。
            synchronized (mLock) {
                Log.i(TAG, "SNTPServiceDisconnected");
                mISntpSettingsAPI = null;
            }
        }

    }

    /**
     * サービスの生存確認を行います。
     * サービスが生きていればstatusが返ってくるので、その情報に従い処理の分岐を行う。
     * @return SNTPが有効かどうか。サービスに接続していない場合はfalse。
     */
    private boolean chkServiceStay() throws SntpSettingsException {
        boolean status = false;
        try {
            if(mISntpSettingsAPI != null){
                status = mISntpSettingsAPI.getSntpState();
            }
        } catch (RemoteException e) {
            throw new SntpSettingsException(e, SntpSettingsException.ErrorCode.SERVICE_HAS_STOPPED);
        }
        return status;
    }

    /**
     * SntpSettingsLibraryを作成します。
     * @param context プロセスのContext
     * @param l SntpSettingsListener
     * @throws SntpSettingsException サービスがインストールされていない場合の例外
     */
    public static void create(Context context, SntpSettingsListener l)  throws SntpSettingsException {
        // Each null argument fails fast with a NullPointerException carrying the given message,
        // before any package lookup or binding.
        Objects.requireNonNull(context, "Context must not be null.");
        Objects.requireNonNull(l, "SntpSettingsListener must not be null.");

        Intent intent = new Intent(ISntpSettingsAPI.class.getName());
        intent.setComponent(new ComponentName(PACKAGE_NAME, SERVICE_NAME));

        // isAvailable either returns true or throws, so construction is skipped only by an
        // exception. The new instance is not kept here and reaches the caller only through the
        // listener.
        if (isAvailable(context)) {
            // SNTPサービスを作成する
            new SntpSettingsLibrary(intent, context, l);
        }
    }

    /**
     * サービスとの接続を切り、制御が終了しこのオブジェクトが無効になります。
     */
    public void destroy() {
        synchronized (mLock) {
            if (mContext != null) {
                // mConnection is null after a previous destroy, so unbinding happens at most once;
                // clearing mContext and the listener keeps a late onConnected from notifying.
                if (mConnection != null) {
                    mContext.unbindService(mConnection);
                    mConnection = null;
                    mISntpSettingsAPI = null;
                }
                mContext = null;
            }
            mSntpSettingsListener = null;
        }
    }

    /**
     * SNTP設定を取得します。
     * @return SntpSettingInfoオブジェクト。{@link SntpSettingInfo}
     * @throws SntpSettingsException サービスが起動していない場合予期しない例外
     */
    public SntpSettingInfo getSntpSetting() throws SntpSettingsException {
        if (mISntpSettingsAPI == null) {
            throw new SntpSettingsException(SntpSettingsException.ErrorCode.UNKNOWN);
        }

        // Three separate remote calls; a RemoteException in any of them discards the partial
        // values and surfaces as SERVICE_HAS_STOPPED.
        try {
            boolean sntpState = mISntpSettingsAPI.getSntpState();
            int intervalTime = mISntpSettingsAPI.getIntervalTime();
            String serverName = mISntpSettingsAPI.getServerNm();

            return new SntpSettingInfo(sntpState, serverName, intervalTime);
        } catch (RemoteException e) {
            Log.e(TAG, "getSntpSetting", e);
            throw new SntpSettingsException(e, SntpSettingsException.ErrorCode.SERVICE_HAS_STOPPED);
        }
    }

    /**
     * SNTP処理が成功した時刻を取得します。
     * SNTPが有効でない場合は例外が発生します。
     * 成功時刻が登録されていない場合は例外が発生します。
     * @return SNTP処理が成功した時刻
     * @throws SntpSettingsException SNTPが有効でない場合の例外
     * @throws SntpSettingsException サービスでのSNTP処理が成功していない場合の例外
     */
    public long getSntpSuccessTime() throws SntpSettingsException {
        // chkServiceStay returns false both when SNTP is disabled and when no interface is held,
        // so an unconnected instance reports SERVICE_DISABLE here.
        if (!chkServiceStay()) {
            throw new SntpSettingsException(SntpSettingsException.ErrorCode.SERVICE_DISABLE);
        }

        if (mISntpSettingsAPI == null) {
            throw new SntpSettingsException(SntpSettingsException.ErrorCode.UNKNOWN);
        }

        try {
            long sntpSuccessTime = mISntpSettingsAPI.getSntpSuccessTime();
            // A negative time means the service has no recorded success. This exception is not a
            // RemoteException, so it passes through the catch unchanged.
            if (sntpSuccessTime < 0) {
                throw new SntpSettingsException(SntpSettingsException.ErrorCode.SERVICE_NO_SUCCESS_TIME);
            }
            return sntpSuccessTime;
        } catch (RemoteException e) {
            throw new SntpSettingsException(e, SntpSettingsException.ErrorCode.SERVICE_HAS_STOPPED);
        }
    }

    /**
     * 自動時刻補正の状態（有効／無効）を設定します。
     * @param boot 自動時刻補正の状態（有効／無効）
     * @return 設定した状態と同じ値
     * @throws SntpSettingsException サービスが起動していない場合の例外
     * @throws SntpSettingsException 応答が不正な場合の例外
     */
    public boolean setAutoTimeOnOff(boolean boot) throws SntpSettingsException {
        if (mISntpSettingsAPI == null) {
            throw new SntpSettingsException(SntpSettingsException.ErrorCode.UNKNOWN);
        }

        try {
            int status = mISntpSettingsAPI.setAutoTimeOnOff(boot);
            // True only when the decoded state matches the request. For example, boot=false with
            // reply -3 gives false==false, so true; boot=true with reply -3 gives false.
            return errorCodeChkRtnBoolean(status) == boot;
        } catch (RemoteException e) {
            throw new SntpSettingsException(e, SntpSettingsException.ErrorCode.SERVICE_HAS_STOPPED);
        }
    }

    /**
     * SNTP処理を開始します。
     * @param serverName サーバーアドレスをString型で指定。
     * @param timeOut タイムアウト時間。
     * @return true:後続のAPIが実行可能 false:一定期間後に後続のAPIが実行可能
     * @throws SntpSettingsException サービスが起動していない場合の例外
     * @throws SntpSettingsException 応答が不正な場合の例外
     */
    public boolean startSntpSync(String serverName, int timeOut) throws SntpSettingsException {
        if (mISntpSettingsAPI == null) {
            throw new SntpSettingsException(SntpSettingsException.ErrorCode.UNKNOWN);
        }

        try {
            int status = mISntpSettingsAPI.startSntpSync(serverName, timeOut);
            return errorCodeChkRtnBoolean(status);
        } catch (RemoteException e) {
            throw new SntpSettingsException(e, SntpSettingsException.ErrorCode.SERVICE_HAS_STOPPED);
        }
    }

    /**
     * 同期タスクを停止します。
     * @return 後続のAPIが実行可能な場合true, 停止処理中の場合false
     * @throws SntpSettingsException サービスが起動していない場合の例外
     * @throws SntpSettingsException 応答が不正な場合の例外
     */
    public boolean stopSntpSync() throws SntpSettingsException {
        if (mISntpSettingsAPI == null) {
            throw new SntpSettingsException(SntpSettingsException.ErrorCode.UNKNOWN);
        }

        try {
            int status = mISntpSettingsAPI.stopSntpSync();
            return errorCodeChkRtnBoolean(status);
        } catch (RemoteException e) {
            throw new SntpSettingsException(e, SntpSettingsException.ErrorCode.SERVICE_HAS_STOPPED);
        }
    }

    /**
     * 動作状態の記載に対し処理を決定します。
     * @param errorCode 値が -1～-3 の場合は動作状態、0以上の場合は ErrorCode
     * @return 動作状態の記載に応じた真偽値
     * @throws SntpSettingsException 値がErrorCodeの場合の例外
     */
    private boolean errorCodeChkRtnBoolean(int errorCode) throws SntpSettingsException {

        // Example: a reply of 5 throws with getErrorCode(5) and no detail; a reply of 0 first
        // fetches getErrorMsg and uses it as the message if it is non-blank.
        if (errorCode > RTN_SUCCESS) {
            // サービスから受け取ったエラーコードが、動作状態の範囲ではなくErrorCodeの場合
            String detail = "";
            if (errorCode == 0){
                try {
                    // errorCode0の場合, 詳細エラーの取得を行う(APIは動作状態を返さず、Msgを取得するのみとなる)
                    if (mISntpSettingsAPI != null) {
                        detail = mISntpSettingsAPI.getErrorMsg();
                    }
                } catch (RemoteException e) {
                    throw new SntpSettingsException(e, SntpSettingsException.ErrorCode.SERVICE_HAS_STOPPED);
                }
            }
            SntpSettingsException.ErrorCode ec = SntpSettingsException.getErrorCode(errorCode);
            // A null or blank detail throws with the error code only; otherwise the service's
            // message is attached.
            if (detail == null) {
                throw new SntpSettingsException(ec);
            } else if (detail.trim().length() == 0) {
                throw new SntpSettingsException(ec);
            }
            throw new SntpSettingsException(detail, ec);
        }

        // TrueかFalseで場合分けし、返す
        if (errorCode == RTN_TRUE) {
            return true;
        } else {
            // Reached for -1 (RTN_SUCCESS), -3 and any value below -3, all of which map to false.
            return false;
        }
    }

    /**
     * 非同期に接続完了後に呼ばれます。
     */
    private void onConnected() {
        // Runs under mLock and passes this instance, so the listener may call other methods on it
        // from the same thread because the lock is reentrant.
        synchronized (mLock) {
            if (mSntpSettingsListener != null) {
                mSntpSettingsListener.onSntpSettingsCreated(this);
            }
        }
    }

    /**
     * ライブラリが使用できるかを判定します。
     * ライブラリを使うためには、SntpSettingsServiceがインストールされている必要があります。
     * @param context Context
     * @return 利用可能な場合はtrue
     * @throws SntpSettingsException サービスがインストールされていない、あるいはバージョンが古い場合の例外。
     */
    private static boolean isAvailable(Context context) throws SntpSettingsException {
        // getPackageInfo throws NameNotFoundException when the package is absent, and that is
        // rethrown as SERVICE_NOT_INSTALLED.
        PackageManager mgr = context.getPackageManager();
        try {
            // SntpSettingsServiceがインストールされていない場合は例外が発生する。
            PackageInfo info = mgr.getPackageInfo(PACKAGE_NAME, 0);
            // Example: an installed versionCode of 1000099 is below 1000100 and fails with
            // SERVICE_VERSION_TOO_OLD, naming both version strings.
            if (info.versionCode < SUPPORT_SERVICE_VERSION_CODE) {
                throw new SntpSettingsException("SntpSettingService("
                    + info.versionName + ") is too old. " + SUPPORT_SERVICE_VERSION_NAME
                    + " or newer is required.",
                    SntpSettingsException.ErrorCode.SERVICE_VERSION_TOO_OLD);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new SntpSettingsException(e, SntpSettingsException.ErrorCode.SERVICE_NOT_INSTALLED);
        }

        return true;
    }

    /**
     * SntpSettingsLibraryを作成した際の通知を受け取るリスナーです。
     */
    public interface SntpSettingsListener {

        /**
         * SntpSettingsLibraryが利用可能になると呼ばれます。
         * 利用可能は、サービスとの通信が行えるようになった状態のことを指します。
         */
        public void onSntpSettingsCreated(SntpSettingsLibrary library);
    }

}
