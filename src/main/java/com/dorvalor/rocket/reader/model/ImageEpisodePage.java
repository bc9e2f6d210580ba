/*
 * Episode page that adds nothing to its base, so its equality depends only on its class, index and
 * episode.
 */
package com.dorvalor.rocket.reader.model;

import com.dorvalor.rocket.entity.EpisodeEntity;

public class ImageEpisodePage extends EpisodePage {
	private static final long serialVersionUID = 1882139912260018913L;
	
	public ImageEpisodePage(int index, EpisodeEntity episode) {
		super(index, episode);
	}

}
