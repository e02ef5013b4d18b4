/*
 * Builds and caches a single Retrofit client whose OkHttp layer trusts the certificates in a BKS
 * keystore packaged as a raw resource. It also offers small helpers to show and hide progress
 * indicators. getRetrofit creates the client on first use. createRetrofit asks for the socket
 * factory before the trust manager, so when the keystore loads, its trust manager replaces the
 * system default. Failures while loading certificates are logged and leave null results behind.
 */
package com.pelvavio.rainbow.topg.com.retrofit;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.pelvavio.rainbow.topg.COMDATA;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.JSONConverterFactory.JSONConverterFactory;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class RetrofitUtil {
    private static X509TrustManager trustManager = null;
    private static SSLSocketFactory sslSocketFactory = null;
    /**
     * Built once and reused; the base URL is read only at that moment, so later changes to
     * COMDATA's server URL do not reach it.
     */
    private static Retrofit retrofit = null;

    //region OKHTTP+RETROFIT
    public static Retrofit getRetrofit(Context context) {
        if(retrofit == null) retrofit = createRetrofit(context);
        return retrofit;
    }

    private static Retrofit createRetrofit(Context context) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(COMDATA.getSERVER_URL(true));
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Java evaluates arguments left to right, so getSSLSocketFactory runs first and, if the
        // keystore loads, stores the keystore's trust manager in trustManager. getTrustManager
        // then returns that same manager instead of building the system default, keeping the
        // factory and manager consistent.
        httpClientBuilder.sslSocketFactory(getSSLSocketFactory(context), getTrustManager());
        httpClientBuilder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostName, SSLSession session) {
                // Delegates to the platform default hostname check and only logs the outcome and
                // the host, so host matching behaves as for HttpsURLConnection.
                boolean result = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
                Log.d("ALL", "---실제 값" + result);
                Log.d("ALL", "---hostName :" + hostName + "   session:" + session);
                return result;
            }
        });
        builder.client(httpClientBuilder.build());
        // This converter is what lets RetrofitService declare JSONObject as its response type.
        builder.addConverterFactory(JSONConverterFactory.create());
        return builder.build();
    }

    public static X509TrustManager getTrustManager() {
        // Creates the system-default manager only when no trust manager has been set yet,
        // including one set by createSSLSocketFactory.
        if(trustManager == null) trustManager = createTrustManager();
        return trustManager;
    }

    private static X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform's default
            // trusted certificates.
            defaultFactory.init((KeyStore) null);
            trustManager = findX509TrustManager(defaultFactory.getTrustManagers());
        } catch (Exception e) {
            // On failure the field keeps its previous value, normally null, and that value is
            // returned.
            Log.e("MyApp", e.getMessage(), e);
        }
        return trustManager;
    }

    /**
     * Picks the first X509TrustManager; returns null for a null array or when none matches.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] managers) {
        if(managers == null) return null;
        for(TrustManager manager : managers) {
            if(manager instanceof X509TrustManager) return (X509TrustManager) manager;
        }
        return null;
    }

    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        // The result of createSSLSocketFactory is returned without being stored in
        // sslSocketFactory, so each call reloads the keystore.
        if(sslSocketFactory == null) return createSSLSocketFactory(context);
        return sslSocketFactory;
    }

    private static SSLSocketFactory createSSLSocketFactory(Context context) {
        SSLSocketFactory sf = null;

        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream stream = context.getResources().openRawResource(R.raw.o_instance);
            try {
                // The keystore is opened with a fixed password, and the finally block closes the
                // stream even if loading throws.
                keyStore.load(stream, "instanceof".toCharArray());
            } finally {
                stream.close();
            }

            // Standard code creating Keystore and SSLSocketFactory object
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            // Only the certificates in this keystore become trust anchors for connections made
            // through the resulting factory.
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

            X509TrustManager keyStoreTrustManager = findX509TrustManager(trustManagerFactory.getTrustManagers());
            // Shares the keystore-based manager with getTrustManager; if none is found, the
            // existing trustManager is left as it is.
            if(keyStoreTrustManager != null) trustManager = keyStoreTrustManager;

            sf = sslContext.getSocketFactory();

        } catch (Exception e) {
            // Any failure while loading or initialising ends in a null return.
            Log.e("MyApp", e.getMessage(), e);
        }

        return sf;
    }
    //endregion

    //프로그레스바 돌리기
    public static void showProgressBar(ProgressBar pbProgress) {
        if(pbProgress == null) return;
        // Null-safe, and only changes visibility when it would actually change.
        if(pbProgress.getVisibility() != View.VISIBLE) pbProgress.setVisibility(View.VISIBLE);
    }
    
    //프로그레스바 정지
    public static void hideProgressBar(ProgressBar pbProgress) {
        if(pbProgress == null) return;
        // Uses GONE, so the hidden bar also stops taking layout space.
        if(pbProgress.getVisibility() == View.VISIBLE) pbProgress.setVisibility(View.GONE);
    }
    
    /**
     * The dialog is configured but not shown, so callers must call show() and later pass it to
     * hideProgressDialog. It cannot be dismissed with back or by touching outside.
     */
    public static ProgressDialog showProgressDialog(Context ctx) {
    	ProgressDialog progressDialog = new ProgressDialog(ctx);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setInverseBackgroundForced(false);
        progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.setMessage(ctx.getString(R.string.aquery_progress_msg));

    	return progressDialog;
    }
    
    //프로그레스바 정지
    public static void hideProgressDialog(Dialog progressDialog) {
        // Null-safe, so it can be called even when no dialog was created.
        if(progressDialog != null)
        	progressDialog.dismiss();
    }
}
