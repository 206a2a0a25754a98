package app

import app.keystore.InMemoryKeyStoreProvider
import com.facebook.FacebookSdk
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType

/**
 * The host side of the app on the JVM (robolectric.properties: application=app.TestApp): the keystore
 * stand-in for the secured preferences, and Fresco without native code (Java heap buffers and the
 * Java transcoder), which Android's .so files would need.
 */
class TestApp : App() {
    override fun onCreate() {
        InMemoryKeyStoreProvider.install()
        // Robolectric creates none of the manifest's content providers: the sign-in SDK's init provider would do this
        FacebookSdk.sdkInitialize(this)
        // The sign-in service isn't rebuilt: the SDK's own requests go to this machine, where nothing answers them
        FacebookSdk.setFacebookDomain("localhost")
        super.onCreate()
    }

    override fun initImageLoading() {
        val config = ImagePipelineConfig.newBuilder(this)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
            .build()
        Fresco.initialize(this, config, null, false)
    }
}
