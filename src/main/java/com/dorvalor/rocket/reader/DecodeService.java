/*
 * Defines how the reader asks for page images and episode data, each identified by an arbitrary
 * key object. Results come back through DecodeCallback, which carries progress and the drawable,
 * and LoadDataCallback, which carries a success flag.
 */
package com.dorvalor.rocket.reader;

import android.graphics.drawable.BitmapDrawable;

import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.reader.model.EpisodePage;
import com.dorvalor.rocket.reader.view.AbstractDocumentView;

import java.io.File;

public interface DecodeService {

    int getEffectivePagesWidth();

    int getEffectivePagesHeight();

    void setContainerView(AbstractDocumentView documentView);

    int getPageCount();

    void loadImage(Object decodeObject, int pageNumber, DecodeCallback decodeCallback, File localPath, String imageKey,EpisodePage mPage);

    void stopDecoding(Object object, String reason);

    void decodePage(Object decodeObject, int pageNumber, DecodeCallback decodeCallback, File localPath, String imageKey,EpisodePage mPage);

    void loadEpisodeData(Object decodeKey, EpisodeEntity episodeEntity, LoadDataCallback loadCallback);

    void recycle();
    
    public interface DecodeCallback {
        /**
         * In BaseDecodeService totalCount is -1 when a URL response has no Content-Length.
         */
        public void onDecoding(long currentCount, long totalCount);
        /**
         * BaseDecodeService calls this only with a decoded drawable; a failed decode produces no
         * call.
         */
        public void decodeComplete(BitmapDrawable drawable);
    }
    
    public interface LoadDataCallback {
        public void loadDataComplete(boolean didLoad);
        
    }
}
