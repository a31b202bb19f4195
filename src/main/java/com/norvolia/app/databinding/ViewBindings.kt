package com.norvolia.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.norvolia.app.R

/** View binding of res/layout/activity_login.xml, as Android's build generates it. */
class ActivityLoginBinding private constructor(
    val root: LinearLayout,
    val inputLogin: EditText,
    val inputPassword: EditText,
    val btnLogin: Button,
    val textError: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityLoginBinding {
            val root = inflater.inflate(R.layout.activity_login, null, false) as LinearLayout
            return ActivityLoginBinding(
                root,
                root.findViewById(R.id.inputLogin),
                root.findViewById(R.id.inputPassword),
                root.findViewById(R.id.btnLogin),
                root.findViewById(R.id.textError),
            )
        }
    }
}

/** View binding of res/layout/activity_home.xml. */
class ActivityHomeBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val cardProfile: View,
    val imgAvatar: ImageView,
    val textNickRealm: TextView,
    val textRaceLevel: TextView,
    val btnForum: Button,
    val btnNews: Button,
    val btnChat: Button,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityHomeBinding {
            val root = inflater.inflate(R.layout.activity_home, null, false) as LinearLayout
            return ActivityHomeBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.cardProfile),
                root.findViewById(R.id.imgAvatar),
                root.findViewById(R.id.textNickRealm),
                root.findViewById(R.id.textRaceLevel),
                root.findViewById(R.id.btnForum),
                root.findViewById(R.id.btnNews),
                root.findViewById(R.id.btnChat),
            )
        }
    }
}

/** View binding of res/layout/activity_webview.xml. */
class ActivityWebviewBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val webView: WebView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityWebviewBinding {
            val root = inflater.inflate(R.layout.activity_webview, null, false) as LinearLayout
            return ActivityWebviewBinding(root, root.findViewById(R.id.toolbar), root.findViewById(R.id.webView))
        }
    }
}
