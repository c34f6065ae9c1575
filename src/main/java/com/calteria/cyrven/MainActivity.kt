package com.calteria.cyrven

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so App draws edge to edge from its first frame.
        enableEdgeToEdge()
        setContent {
            App()
        }
    }
}
