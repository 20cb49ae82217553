/*
 * Stand-in for CameraX's androidx.camera.core.UseCase: what ProcessCameraProvider.bindToLifecycle binds
 * (Preview, ImageAnalysis).
 */
package androidx.camera.core

abstract class UseCase
