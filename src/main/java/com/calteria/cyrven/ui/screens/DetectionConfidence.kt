/*
 * Three ordered confidence levels for a detection, from LOW up to HIGH.
 */
package com.calteria.cyrven.ui.screens

enum class DetectionConfidence { LOW, MEDIUM, HIGH }
