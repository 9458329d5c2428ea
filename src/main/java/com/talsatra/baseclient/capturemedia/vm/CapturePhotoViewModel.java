/*
 * Rotates a captured image if needed, reads its pixel bounds, converts them to megapixels and
 * publishes the result through LiveData, doing the work on a shared background thread pool.
 * Observers should subscribe through getImageResponseLiveData before calling
 * getImageDimensionsAndRotate, because the result arrives later through postValue.
 */
package com.talsatra.baseclient.capturemedia.vm;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talsatra.baseclient.capturemedia.vm.states.ImageResponseModule;
import com.talsatra.baseclient.capturemedia.vm.states.ImageResponseModuleAbs;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.utils.s3uploader.BitmapUtil;
import com.velrora.utils.CameraUtils;

import java.util.concurrent.Executor;

public class CapturePhotoViewModel extends ViewModel {

    /**
     * Holds the latest image result. It is exposed only as read-only LiveData.
     */
    private MutableLiveData<ImageResponseModuleAbs> mImageResponseLiveData = new MutableLiveData<>();

    public CapturePhotoViewModel() {
    }

    public LiveData<ImageResponseModuleAbs> getImageResponseLiveData() {
        return mImageResponseLiveData;
    }

    public void getImageDimensionsAndRotate(String path, Uri imageUri) {
        ImageResponseModule imageResponseModule = new ImageResponseModule();


        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        // Rotation runs before the bounds are read from path, so when path and imageUri name the
        // same file, the dimensions describe the rotated image.
        executor.execute(() -> {
            BitmapUtil.rotateImageIfNeeded(BaseTalsaTraApplication.getContext(), imageUri, imageUri);

            int[] dimensions = BitmapUtil.getImageBounds(path);
            imageResponseModule.setDimensions(dimensions);
            // Index 0 and index 1 of the bounds are passed to the megapixel conversion in that
            // order.
            float megaPixels = CameraUtils.resolutionToMegaPixels(dimensions[0], dimensions[1]);
            imageResponseModule.setResolutionToMegaPixels(megaPixels);

            // postValue is needed because this runs off the main thread. If two results are posted
            // before the main thread runs, observers see only the last one.
            mImageResponseLiveData.postValue(imageResponseModule);
        });
    }

    @Override
    public String toString() {
        return "CapturePhotoViewModel{" + hashCode() + "}";
    }
}
