package com.renvevex.lime.hlsdk.models.renderer.telestration

import android.content.Context
import android.net.Uri
import com.renvevex.libballyhooj.gss.models.OverlayImage
import com.renvevex.lime.hlsdk.di.Gss
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade
import com.renvevex.lime.hlsdk.models.renderer.TextureManager
import com.renvevex.lime.hlsdk.models.renderer.TextureProvider
import com.renvevex.lime.hlsdk.models.renderer.TextureProviderImpl
import com.renvevex.lime.hlsdk.models.renderer.TextureResource
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.ModelMatrixHolder
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.ModelMatrixHolderImpl
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.PlaneHolder
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.PlaneHolderImpl
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope

/**
 * Factory to [TelestrationDrawableKnowledge]
 */
class DrawableKnowledgeFactory @Inject constructor(
    @Gss private val gssResourceRepository: ResourceRepository,
    private val externalScope: CoroutineScope,
    private val context: Context,
    private val gssNetworkFacade: GssNetworkFacade
) {
    /**
     * Creates and returns a [TelestrationDrawableKnowledge] instance based on the provided [overlayImage].
     *
     * @param overlayImage The [OverlayImage] object representing an overlay image.
     * @return A [TelestrationDrawableKnowledge] instance corresponding to the given [overlayImage].
     */
    fun create(overlayImage: OverlayImage, zIndex: Int): TelestrationDrawableKnowledge {
        // Server-backed overlays are looked up by resource id and mime type, so no URI is set.
        val textureResource = TextureResource(
            resourceId = overlayImage.resourceId,
            uri = null,
            mimeType = overlayImage.mimeType,
        )
        // TextureManager is passed as the object itself, not a new instance. Each drawable gets
        // its own provider.
        val textureProvider: TextureProvider =
            TextureProviderImpl(
                textureHolder = TextureManager,
                gssResourceRepository = gssResourceRepository,
                externalScope = externalScope,
                context = context,
                textureResource = textureResource
            )
        // The holder starts from the pose that came with the overlay.
        val modelMatrixHolder: ModelMatrixHolder =
            ModelMatrixHolderImpl(overlayImage.pose)

        val planeHolder: PlaneHolder = PlaneHolderImpl()
        // The cast throws ClassCastException if overlayImage.id is not a String. Ownership follows
        // the overlay's owner.
        return TelestrationDrawableKnowledge(
            textureProvider = textureProvider,
            owner = overlayImage.owner,
            uid = overlayImage.id as String,
            zIndex = zIndex,
            modelMatrixHolder = modelMatrixHolder,
            planeHolder = planeHolder,
        )
    }

    /**
     * Creates and returns a [TelestrationDrawableKnowledge] instance based on the provided [uri] and [mimeType].
     *
     * @param uri The [Uri] representing the location of the image to be drawn.
     * @param mimeType The MIME type of the image.
     * @return A [TelestrationDrawableKnowledge] instance corresponding to the given [uri] and [mimeType].
     */
    fun create(
        uri: Uri,
        zIndex: Int,
        mimeType: String
    ): TelestrationDrawableKnowledge {
        // A locally picked image has no resource id, so the texture is loaded from the URI
        // instead.
        val textureResource = TextureResource(
            resourceId = null,
            uri = uri,
            mimeType = mimeType
        )
        val textureProvider: TextureProvider =
            TextureProviderImpl(
                textureHolder = TextureManager,
                gssResourceRepository = gssResourceRepository,
                externalScope = externalScope,
                context = context,
                textureResource = textureResource
            )
        // No pose is known for a local image, so the holder starts from null.
        val modelMatrixHolder: ModelMatrixHolder =
            ModelMatrixHolderImpl(null)

        val planeHolder: PlaneHolder = PlaneHolderImpl()
        // The local participant owns the new drawable. A random UUID serves as uid because there
        // is no server id.
        return TelestrationDrawableKnowledge(
            textureProvider = textureProvider,
            owner = gssNetworkFacade.localParticipant.participantId,
            uid = UUID.randomUUID().toString(),
            zIndex = zIndex,
            modelMatrixHolder = modelMatrixHolder,
            planeHolder = planeHolder,
        )
    }
}
