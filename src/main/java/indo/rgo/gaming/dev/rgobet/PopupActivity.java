package indo.rgo.gaming.dev.rgobet;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

// Shows a window that the page opens, at the extra "URL", in a full-screen web view.
public class PopupActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // A plain WebViewClient keeps the links this page follows inside this view instead of
        // passing them to another app.
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
