/*
 * Renders one app's network-rule card inside a parent Column: an icon tile, the app name with an
 * optional group note, then a row of Wi-Fi and mobile switches. Each switch shows the matching
 * flag from the app's current rule and gets a toggle handler built from the app, the controller
 * and a shared pending slot. Both handlers receive the same caller-owned pending state, which
 * holds an app and rule pair or null.
 */
package com.calteria.cyrven.ui.screens

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteria.cyrven.security.network.NetworkAppV34
import com.calteria.cyrven.security.network.NetworkControllerV34
import com.calteria.cyrven.security.network.RuleV34

/**
 * Declared on ColumnScope, so its two Rows stack vertically in the caller's Column. The caller
 * creates and owns pending and passes the same state object to both handlers.
 */
@Composable
internal fun ColumnScope.AntivixNetworkRuleContent(
    icon: ImageBitmap?,
    app: NetworkAppV34,
    controller: NetworkControllerV34,
    pending: MutableState<Pair<NetworkAppV34, RuleV34>?>,
) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // The 42dp rounded tile holds the 30dp icon when present, otherwise the first
            // character of the name. An empty name gives an empty string from take(1), leaving the
            // tile blank.
            Box(modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(NetLine34.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center) {
                if (icon != null) Image(icon, contentDescription = null,
                    modifier = Modifier.size(30.dp))
                else Text(app.name.take(1), color = NetBlue34, fontSize = 18.sp)
            }
            // weight(1f) gives the text column all the row width left after the 42dp tile and 12dp
            // start padding.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    app.name,
                    color      = NetInk34,
                    fontSize   = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines   = 2,
                )
                // Only groups of two or more get the note. For example, a groupSize of 3 renders
                // "Ortak erişim grubu · 3 uygulama".
                if (app.groupSize > 1) {
                    Text(
                        "Ortak erişim grubu · " + app.groupSize + " uygulama",
                        color = NetMuted34,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                    )
                }
            }
        }
        // Equal weights split the width into two halves with a 20dp gap, one per network type.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Wi-Fi", color = NetMuted34, fontSize = 12.sp)
                // The third argument is true only on API 29 (Q) and above.
                NetSwitch34(
                    app.rule.wifi,
                    app.name + " Wi-Fi erişimi",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                    remember(controller, app) {
                        WifiToggleHandler(app, controller, pending)
                    },
                )
            }
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Mobil", color = NetMuted34, fontSize = 12.sp)
                // Same layout as the Wi-Fi switch, but reads rule.mobile and uses the mobile
                // handler.
                NetSwitch34(
                    app.rule.mobile,
                    app.name + " mobil veri erişimi",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                    remember(controller, app) {
                        MobileToggleHandler(app, controller, pending)
                    },
                )
            }
        }
}
