/*
 * Holds the previous, current and next EpisodeEntity for the reader. The current episode is fixed
 * at construction and supplies the page count, while the neighbouring episodes can be replaced.
 * notifyDataSetChanged sends a DatasetChangedEvent through the inherited dispatch.
 */
package com.dorvalor.rocket.reader;

import com.dorvalor.rocket.entity.EpisodeEntity;
import com.dorvalor.rocket.reader.event.DatasetChangedEvent;
import com.dorvalor.rocket.reader.event.EventDispatcher;

public class ReaderModel extends EventDispatcher {

    private EpisodeEntity mCurrentEpisode;

    private EpisodeEntity mPreEpisode;

    private EpisodeEntity mNextEpisode;


    public ReaderModel(EpisodeEntity preEpisode, EpisodeEntity currentEpisode, EpisodeEntity nextEpisode) {
        mPreEpisode = preEpisode;
        mCurrentEpisode = currentEpisode;
        mNextEpisode = nextEpisode;
    }
    
    public void notifyDataSetChanged() {
        dispatch(new DatasetChangedEvent());
    }

    public int getInitialPageCount() {
        // Returns 0 when there is no current episode; otherwise it returns the episode's page
        // field.
        return mCurrentEpisode == null ? 0 : mCurrentEpisode.page;
    }

    public EpisodeEntity getCurrentEpisode() {
        return mCurrentEpisode;
    }

    public EpisodeEntity getPreEpisode() {
        return mPreEpisode;
    }

    public EpisodeEntity getNextEpisode() {
        return mNextEpisode;
    }


    public void setPreEpisode(EpisodeEntity preEpisode) {
        mPreEpisode = preEpisode;
    }


    public void setNextEpisode(EpisodeEntity nextEpisode) {
        mNextEpisode = nextEpisode;
    }

    public void successLoadPreviousEpisode() {
    }

}
