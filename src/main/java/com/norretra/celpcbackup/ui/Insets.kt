package com.norretra.celpcbackup.ui

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Aplica los insets de las barras del sistema y del recorte de pantalla al root
 * de la vista, para que el contenido no quede por debajo de ellas.
 *
 * Arma los insets sobre el padding que la vista ya trae en el layout XML, así no
 * pisa el espaciado base sino que lo suma.
 */
fun View.applyBarInsets() {
    val (l, t, r, b) = listOf(paddingLeft, paddingTop, paddingRight, paddingBottom)
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, wi ->
        val bars = wi.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        // Tomamos el mayor entre la barra inferior y el teclado (IME).
        val ime = wi.getInsets(WindowInsetsCompat.Type.ime()).bottom
        v.setPadding(
            bars.left + l,
            bars.top + t,
            bars.right + r,
            maxOf(bars.bottom, ime) + b,
        )
        wi
    }
    ViewCompat.requestApplyInsets(this)
}
