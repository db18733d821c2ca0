/*
 * Hosts a news reader inside a WebView that opens a bundled sections page and loads later pages in
 * place, with banner and interstitial ads, a bottom options menu and a stored text size. Page
 * starts drive most of the flow: myWebClient checks connectivity through existeConexionInternet.
 * When online, it advances the interstitial counter and records the current URL without its size
 * parameter. When offline, it swaps in the bundled error page. The back key advances the same
 * counter. The text size is read from activity preferences once in onCreate and written on each
 * menu change.
 */
package com.prinelor.heraldsun;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

public class HeraldSunActivity extends AppCompatActivity {
    WebView _web;
    ProgressBar progressBar;
    /**
     * Gates the progress bar in shouldOverrideUrlLoading; it is cleared just before the start page
     * and the error page load, and onPageStarted sets it again.
     */
    boolean _cargarLoading=true;
    /**
     * When false, displayInterstitialAdMob does nothing; only onCreate clears it, at the same
     * point it hides the banner.
     */
    boolean mostrarPub=true;
    String _urlPackage="com.prinelor.heraldsun";
    String _urlInicio="file:///android_asset/sections.html";
    String _urlError="file:///android_asset/error.html";
    /**
     * URL of the last started page with any "&tamano=N" removed; the size actions build their
     * reload URL from it and test it for "detalle.aspx".
     */
    String _urlTemporal="";
    SharedPreferences sp;

    private AdView mAdView;
    InterstitialAd mInterstitialAd;

    /**
     * Text size step, held within 1..5 by the menu actions; it stays 3 until a stored value is
     * read.
     */
    int tamanoEstilo=3;
    String NombreTamanoBD="tamanoBD";
    int contadorAnuncios=0;
    /**
     * Counts events toward the next interstitial; AsignarNuevaPubli reads and resets it.
     */
    int contadorPubli=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        _web = findViewById(R.id.webview01);
        progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);

        sp=getPreferences(Context.MODE_PRIVATE);
        // Must come after sp is assigned, because ObtenerTamanoBD reads from it.
        ObtenerTamanoBD();

        _web.setWebViewClient(new myWebClient());
        _web.getSettings().setJavaScriptEnabled(true);
        _web.setHorizontalScrollBarEnabled(false);
        _web.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
        _web.getSettings().setDomStorageEnabled(true);
        _web.getSettings().setSavePassword(false);
        _web.getSettings().setSaveFormData(false);
        _web.getSettings().setSupportZoom(false);

        // Cleared so the first load shows no progress bar; onPageStarted sets it back.
        _cargarLoading=false;
        _urlTemporal=_urlInicio;
        _web.loadUrl(_urlInicio);

        // Ads are disabled on one fixed date
        CharSequence strDate = DateFormat.format("yyyy-MM-dd", new Date().getTime());
        if(strDate.toString().trim().contains("2016-11-17")){
            mostrarPub=false;
            mAdView = findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
        }else{
            //mostrar y reestablecer controlador de anuncios Google
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    //Google
    public void displayInterstitialAdMob()
    {
        try{
            // Each call builds a fresh interstitial, and the listener shows it as soon as it
            // loads, so the ad appears some time after this method returns.
            if(mostrarPub){
                    mInterstitialAd = new InterstitialAd(HeraldSunActivity.this);
                    mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

                    // Create ad request.
                    AdRequest adRequestINT = new AdRequest.Builder().build();
                    // Begin loading your interstitial.
                    mInterstitialAd.loadAd(adRequestINT);
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            showInterstitial();
                        }
                    });
                contadorAnuncios++;
            }
        }catch (Exception ex){}
    }

    /**
     * Its only caller is onAdLoaded; the isLoaded check leaves the ad unshown if it is not ready.
     */
    private void showInterstitial() {
        // Show the ad if it's ready
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }


    // Back key navigates back in the web view history when possible
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        try{
            // The key is consumed only when the web view has history to go back through; otherwise
            // default activity handling runs.
            if (keyCode == KeyEvent.KEYCODE_BACK  && _web.canGoBack()) {
                    AsignarNuevaPubli();
                    _web.goBack();
                    return true;
            }
        }catch (Exception e){ }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With the counter starting at 1, calls raise it to 2, 3 and 4, and the fourth call shows an
     * ad, resets it to 0 and then raises it to 1. This gives one interstitial for every fourth
     * back press or online page start.
     */
    private void AsignarNuevaPubli(){
        if(contadorPubli==4){
            //display de nuevo anuncio
            displayInterstitialAdMob();
            contadorPubli=0;
        }
        contadorPubli++;
    }

    private void BotonShare(){
        try{
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Shares the store listing link built from the package name, letting the user pick the
            // target app.
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+_urlPackage );
            startActivity(Intent.createChooser(intent, "Share with"));
        }catch(Exception ex){}
    }

    //aumentar tamano texto
    private void AumentarTamano(){
        // Only article pages resize. For example, with _urlTemporal "…detalle.aspx?id=7" and size
        // 3, the size becomes 4 and "…detalle.aspx?id=7&tamano=4" loads. The next page start
        // strips the parameter again, so repeated taps never stack it.
        if(_urlTemporal.contains("detalle.aspx")) {
            if (tamanoEstilo < 5) {
                tamanoEstilo++;
                GuardarTamanoBD();
                _web.loadUrl(_urlTemporal + "&tamano=" + tamanoEstilo);
            }
        }
    }

    //reducir tamano texto
    private void ReducirTamano(){
        if(_urlTemporal.contains("detalle.aspx")) {
            // Mirrors AumentarTamano and stops at the lower bound of 1.
            if (tamanoEstilo > 1) {
                tamanoEstilo--;
                GuardarTamanoBD();
                _web.loadUrl(_urlTemporal + "&tamano=" + tamanoEstilo);
            }
        }
    }

    private void ObtenerTamanoBD(){
        // If nothing is stored yet, the default of 3 is kept.
        if (sp.contains(NombreTamanoBD)) {
            tamanoEstilo=sp.getInt(NombreTamanoBD,tamanoEstilo);
        }
    }

    private void GuardarTamanoBD() {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(NombreTamanoBD, tamanoEstilo);
        // commit writes synchronously, so the stored size is already saved when the reload begins.
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_abajo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, social links and size changes all load inside the same web view; only share leaves
        // the app, and quit ends the activity.
        switch (item.getItemId()){
            case R.id.home:
                _web.loadUrl(_urlInicio);
                break;
            case R.id.share:
                BotonShare();
                break;
            case R.id.twitter:
                _web.loadUrl("https://twitter.com/theheraldsun");
                break;
            case R.id.facebook:
                _web.loadUrl("https://facebook.com/heraldsun");
                break;
            case R.id.googleplus:
                _web.loadUrl("https://plus.google.com/+heraldsun");
                break;
            case R.id.instagram:
                _web.loadUrl("http://instagram.com/heraldsunphoto");
                break;

            case R.id.aumentar:
                AumentarTamano();
                break;
            case R.id.reducir:
                ReducirTamano();
                break;

            case R.id.quit:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public class myWebClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean res=false;
            // YouTube and store-listing URLs open in an external app, and returning true stops the
            // web view from loading them. Any other URL returns false, so the web view loads it
            // itself.
            if(url.contains("youtube.com") || url.contains("https://play.google.com/store/apps/") ){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                res=true;
            }else{
                if(_cargarLoading){
                    progressBar.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            return res;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            try{
                // Being online is judged from the active network, not from whether this page
                // actually loads.
                if(existeConexionInternet()){
                        //Google
                        AsignarNuevaPubli();
                        // Without a reload's "&tamano=N", so size changes don't pile up.
                        _urlTemporal=url.replaceAll("&tamano=\\d+", "");
                }else if(!url.equals(_urlError)){
                    // The error page's own start doesn't load it again.
                    Toast.makeText(HeraldSunActivity.this,"Unable to connect. Make sure you have coverage.", Toast.LENGTH_LONG).show();
                    // Cleared so that loading the error page shows no progress bar.
                    _cargarLoading=false;
                    _web.loadUrl(_urlError);
                }
                // Runs on every branch, so the progress bar is only held back until the first
                // page start.
                _cargarLoading=true;
            } catch(Exception e) { }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the bar on every finished load, including the start and error pages.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
            // Load errors are ignored
        }
    }

    public boolean existeConexionInternet(){
        // A connecting network counts as connected. A null active network, or any failure while
        // querying, yields false.
        boolean resp=false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                resp = true;
            }
        }catch (Exception e){}
        return resp;
    }
}
