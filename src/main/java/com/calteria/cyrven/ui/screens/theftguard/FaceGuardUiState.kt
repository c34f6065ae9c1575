package com.calteria.cyrven.ui.screens.theftguard

import com.calteria.cyrven.security.faceguard.FaceGuardIlluminationController

/** The step of the face check the screen is showing; FaceGuardStageLabel names each one. */
enum class FaceGuardStage { SEARCHING, LIGHTING, POSITIONING, QUALITY, ENROLLING, IDENTITY, LIVENESS, SUCCESS, ERROR }

/** What FaceGuardProfessionalScreen draws; FaceGuardActivity replaces it as frames are judged. */
data class FaceGuardUiState(
    val title: String = "",
    val message: String = "",
    val progress: Float = 0f,
    val error: Boolean = false,
    val success: Boolean = false,
    val stage: FaceGuardStage = FaceGuardStage.SEARCHING,
    val illuminationMode: FaceGuardIlluminationController.Mode = FaceGuardIlluminationController.Mode.NORMAL,
    val quality: Float? = null,
)
