// Stand-in for the phone's camera under Robolectric, which has no camera device for CameraX.
// ProcessCameraProvider is ready at once; binding keeps the use cases; the frames that a caller
// (a test) makes are handed to the bound ImageAnalysis's analyser. Named in README.
package com.lorvilix.showtrax.stubs

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import java.util.concurrent.Executor

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
class CamaraDePrueba {
    companion object {
        private val proveedor: ProcessCameraProvider by lazy { Shadow.newInstanceOf(ProcessCameraProvider::class.java) }
        /** What is bound now. */
        @Volatile var atados: List<UseCase> = emptyList()

        /** Hands [img] to the bound analyser on its executor, as the camera would; without one it is dropped. */
        fun cuadro(img: ImageProxy) {
            val uso = atados.filterIsInstance<ImageAnalysis>().firstOrNull()
            fun <T> campo(n: String) = uso?.let { ImageAnalysis::class.java.getDeclaredField(n).apply { isAccessible = true }.get(it) as T? }
            val a = campo<ImageAnalysis.Analyzer>("mSubscribedAnalyzer")
            val ex = campo<Executor>("mSubscribedAnalyzerExecutor")
            if (a == null || ex == null) img.close() else ex.execute { a.analyze(img) }
        }

        @Resetter @JvmStatic fun reset() { atados = emptyList() }
    }

    @Implementation
    fun getInstance(ctx: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(proveedor)
}

@Implements(ProcessCameraProvider::class, isInAndroidSdk = false)
class ProveedorDePrueba {
    @Implementation
    fun bindToLifecycle(dueño: LifecycleOwner, selector: CameraSelector, vararg casos: UseCase): Camera? {
        CamaraDePrueba.atados = casos.toList()
        return null
    }

    @Implementation
    fun unbindAll() { CamaraDePrueba.atados = emptyList() }
}
