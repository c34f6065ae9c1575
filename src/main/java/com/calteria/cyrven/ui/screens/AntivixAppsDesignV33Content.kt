/*
 * Defines reusable Compose lambdas for an app list screen, kept as fields of one object so callers
 * can pass them straight to lazy list builders and dialogs. The two LazyItemScope lambdas suit
 * item and items blocks, while the plain lambdas can be placed in any composable. The skeleton row
 * builds its shapes from AppsLineV33 at different alphas, and the close label uses AppsBlueV33.
 */
package com.calteria.cyrven.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object AntivixAppsDesignV33Content {

  /**
   * Has no index parameter, so it fits a single list item; it always shows the same fixed title
   * through AppsHeaderV33.
   */
  internal val headerItem:
      @Composable
      (LazyItemScope.() -> Unit) =
      {
          AppsHeaderV33("Uygulamalar • Hızlı tarama")
      }

  /**
   * The Int index is ignored, so every placeholder item looks the same wherever it sits in the
   * list.
   */
  internal val placeholderItem:
      @Composable
      (LazyItemScope.(Int) -> Unit) =
      {
          AppsPlaceholderV33()
      }

  // Skeleton row shown while the app list is loading.
  internal val placeholderRow:
      @Composable
      (() -> Unit) =
      {
          Row(
              Modifier
                  .padding(14.dp)
                  ,
              Arrangement.spacedBy(12.dp),
              Alignment.CenterVertically,
              {
                  // Stands in for an icon as a 46dp rounded square; the positional 0.5f in copy is
                  // the alpha.
                  Box(
                      Modifier
                          .size(46.dp)
                          .background(
                              AppsLineV33.copy(
                                  0.5f
                              ),
                              RoundedCornerShape(13.dp)
                          )
                  )
                  // weight(1.0f) lets the text bars take all width left after the 46dp box and the
                  // 12dp gap.
                  Column(
                      Modifier
                          .weight(1.0f)
                          ,
                      Arrangement.spacedBy(10.dp),
                      Alignment.Start,
                      {
                          // A bar at 70% of the column width with alpha 0.6 suggests a title line.
                          Box(
                              Modifier
                                  .fillMaxWidth(
                                      0.7f
                                  )
                                  .height(10.dp)
                                  .background(
                                      AppsLineV33.copy(
                                          0.6f
                                      ),
                                      CircleShape
                                  )
                          )
                          // A fixed 100dp bar at alpha 0.35 makes the second line shorter and
                          // fainter than the first.
                          Box(
                              Modifier
                                  .width(100.dp)
                                  .height(6.dp)
                                  .background(
                                      AppsLineV33.copy(
                                          0.35f
                                      ),
                                      CircleShape
                                  )
                          )
                      }
                  )
              }
          )
      }

  /**
   * The false argument is propagateMinConstraints, so the 54dp minimum height is not forced onto
   * the Text inside.
   */
  internal val closeLabel:
      @Composable
      (() -> Unit) =
      {
          Box(
              Modifier
                  .heightIn(min = 54.dp)
                  .padding(12.dp)
                  ,
              Alignment.Center,
              false
          ) {
              // Shows "Kapat", Turkish for "Close", in semibold 15sp.
              Text(
                  "Kapat",
                  color = AppsBlueV33,
                  fontSize = 15.sp,
                  fontWeight = FontWeight.SemiBold
              )
          }
      }
}
