package mineno.evobas.org.mineno;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    //=========================
    // Variables
    //=========================
    private static final int EXIT_BACK_TIME = 1500;
    private static final int EXIT_BACK_NUM = 2;

    private long last_time_back=0;
    private long last_num_back=0;
    private WebView myWebView;
    private float mi_escala=100;
    private int requestCount=0;
    private String CACHE_DIR;
    private long APP_TIME;
    private long APP_TIME2;
    private String MI_ENCODING="UTF-8";
    private ProgressBar pload;
    private int display_width;
    private static final int C_PAGE_ANCHO = 800;
    private static final String C_RUTA_APP = "https://www.webapp.example/";


    private WebViewClient mWebViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        APP_TIME=System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pload=findViewById(R.id.pload);
        CACHE_DIR=getBaseContext().getCacheDir().getPath();

        //=========================
        // Obtener propiedades del WebView
        //=========================
        myWebView = findViewById(R.id.miweb);
        WebSettings webSettings  = myWebView.getSettings();
        //=========================
        // Habilitar javascript
        //=========================
        webSettings.setJavaScriptEnabled(true);
        //Si no se establece a true no apararan los controles de zoom.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Set cache size to 8 mb
        webSettings.setAppCacheMaxSize(1024*1024*8);

        // Set the path where to store the cache files
        webSettings.setAppCachePath(CACHE_DIR);

        // Enable Application Cache, by default this is disabled
        webSettings.setAppCacheEnabled(true);

        // Use the default cache mode
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setAppCacheEnabled(true);

        mWebViewClient=new WebViewClient(){
        //=========================
        // Al inicio cargar barra de progreso y establecer escala
        //=========================
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Reapplied on every navigation so each new page keeps the width-fitting scale
                    // computed in onCreate.
                    view.setInitialScale((int)mi_escala);
                    super.onPageStarted(view, url, favicon);
                    pload.setVisibility(View.VISIBLE);

            }
        //=========================
        // Al final quitar barra de progreso y establecer escala
        //=========================
            @Override
            public void onPageFinished(WebView view, String url) {

                    view.setInitialScale((int)mi_escala);

                super.onPageFinished(view, url);
                pload.setVisibility(View.GONE);
            }
        //=========================
        // Servir los recursos estáticos de la app desde la caché local
        //=========================
                  @Override
                  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                          requestCount++;
                          WebResourceResponse webResourceResponse = null;
                          // Only URLs under C_RUTA_APP with an extension listed in getMimeType are
                          // served from disk. Returning null leaves every other request to the
                          // WebView's normal network load.
                          if (url.startsWith(C_RUTA_APP) && getMimeType(url) != null) {
                                  // The cache file is named by the whole path under C_RUTA_APP, so
                                  // files with the same name in different folders stay apart.
                                  if(!fileExists(CACHE_DIR + "/" + getFileNameForUrl(url))) {
                                          // The download runs inside this callback, so the request
                                          // waits until the file is written or the download fails.
                                          DownloadFromUrl(url, getFileNameForUrl(url));
                                  }
                                  // If the download failed, opening the file throws,
                                  // getWebResourceResponse returns null and the request goes to
                                  // the network.
                                  webResourceResponse = getWebResourceResponse( "cache",CACHE_DIR + "/" + getFileNameForUrl(url),getMimeType(url), MI_ENCODING);
                          }
                          return webResourceResponse;
                  }

        //=========================
        // Crear la respuesta a partir de un fichero de caché o de assets
        //=========================
                  private WebResourceResponse getWebResourceResponse(String save_type, String filename, String mimetype, String encoding) {
                          WebResourceResponse webResourceResponse=null;
                          InputStream inputStream=null;
                          // "cache" and any unknown save_type read a file path; only "asset" reads
                          // from the APK assets.
                          switch (save_type) {
                                  case "cache" :
                                  default :
                                          try {
                                                  inputStream = new FileInputStream(filename);
                                                  }
                                          catch (IOException e) { return webResourceResponse; }
                                          break;
                                  case "asset" :
                                          try { inputStream = getAssets().open(filename); }
                                          catch (IOException e) { return webResourceResponse; }
                                          break;
                          } //Fin Swich

                          // The constructor with status, reason and headers exists only from
                          // Lollipop on. Older versions get a response without the CORS header.
                          if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                  int status=200;
                                  String reason="OK";
                                  Map<String, String> headers= new HashMap<String, String>();
                                  // Lets pages from other origins read the resources served from
                                  // the cache.
                                  headers.put("Access-Control-Allow-Origin","*");
                                  webResourceResponse = new WebResourceResponse(mimetype, encoding,
                                          status, reason, headers, inputStream

                                  );
                          } else {
                                  webResourceResponse = new WebResourceResponse(mimetype, encoding, inputStream);
                          }
                          return webResourceResponse;
                  }




        }; //Fin WebViewClient

        //=========================
        // Asignar el cliente
        //=========================
        myWebView.setWebViewClient(mWebViewClient);



        //=========================
        // Cargar página
        //=========================
        if (savedInstanceState == null) {
            myWebView.loadUrl(C_RUTA_APP);
        }
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            display_width=dm.widthPixels;


        // Fits the 800 px page to the screen width as a percentage, e.g. 1080 px wide gives
        // 1080/800*100 = 135 and 720 px gives 90.
        mi_escala=display_width/(float)C_PAGE_ANCHO *100;
        // Redondear hacia abajo
        mi_escala=(int) Math.floor(mi_escala);
        // Asignar al webview
        myWebView=findViewById(R.id.miweb);
        myWebView.setInitialScale((int)mi_escala);


    }//Fin onCreate



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    // A back press more than EXIT_BACK_TIME after the previous one resets the
                    // count to 0. Three quick presses exit: the first resets, the second reaches 1
                    // and shows the toast, the third reaches 2 and finishes.
                    last_num_back++;
                    if (last_num_back>=EXIT_BACK_NUM){
                        finish();
                    }else{
                        if ((last_time_back+EXIT_BACK_TIME)>System.currentTimeMillis()){
                           Toast.makeText(MainActivity.this, getResources().getString(R.string.msg_exit), Toast.LENGTH_SHORT).show();
                        }
                        else { last_num_back=0;}
                        // Back steps through WebView history first and only closes the activity
                        // when there is none.
                        if(myWebView.canGoBack()) { myWebView.goBack();    }
                        else {finish();}
                    }
                    // Updated on every back press, so each press opens a new 1500 ms window.
                    last_time_back=System.currentTimeMillis();
                    // Consuming the key keeps the default back handling from closing the activity.
                    return true;
            }

        }

        return super.onKeyDown(keyCode, event);
    }


//=========================
// Funciones para la implementación del sistema de caché para almacenar librerías
//=========================

    public void DownloadFromUrl(String fileURL, String fileName) { //this is the downloader method
        File part = null;
        try {
            URL url = new URL(fileURL);
            File file = new File(CACHE_DIR + "/" + fileName);


                /* Open a connection to that URL. */
                URLConnection ucon = url.openConnection();

                /*
                 * Define InputStreams to read from the URLConnection.
                 */
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                /*
                 * Read bytes until there is nothing more to read(-1).
                 */
                int current = 0;
                // Written to a file of its own and renamed when complete, so a failed or concurrent
                // download leaves no partial file under the cache name.
                part = File.createTempFile(fileName, null, new File(CACHE_DIR));
                FileOutputStream fos = new FileOutputStream(part);
                // Reads one byte at a time from the buffered stream until the end of the stream
                // (-1).
                while ((current = bis.read()) != -1) {
                    fos.write(current);
                }
                fos.close();
                bis.close();
                part.renameTo(file);

        } catch(IOException e){
            // Without a cached file the request falls back to the network
            if (part != null) part.delete();
        }
    }

    private boolean fileExists(String filename) {
        return new File(filename).exists();
    }

    private String getFileExt(String filename) {
        return filename.substring(filename.lastIndexOf(".") + 1, filename.length());
    }

    private String getMimeType(String url) {
        String type = null;
        String ext = getFileExt(url);
        // A query string stays part of the extension, so "app.js?v=1" gives "js?v=1". It matches
        // no case and is not intercepted.
        switch (ext) {
            case "ico"    : type = "image/x-icon";                   break;
            case "css"    : type = "text/css";                       break;
            case "jpg"    : type = "image/jpeg";                     break;
            case "gif"    : type = "image/gif";                      break;
            case "png"    : type = "image/png";                      break;
            case "js"     : type = "text/javascript";                break;
            case "swf"    : type = "application/x-shockwave-flash";  break;
            case "woff"   : type = "application/x-font-opentype";    break;
            case "ttf"    : type = "application/x-font-opentype";    break;
            case "eot"    : type = "application/x-font-opentype";    break;
        }
        return type;
    }


    public String getFileNameForUrl(String url) {
        // The path under C_RUTA_APP with "/" encoded, so the file name holds no folders.
        return Uri.encode(url.substring(C_RUTA_APP.length()));
    }


}
