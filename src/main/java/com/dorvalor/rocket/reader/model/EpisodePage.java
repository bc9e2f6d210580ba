/*
 * Base for a page of an episode, identified by its position index and its episode. Two pages are
 * equal only when their concrete classes match and their indexes and episodes are equal, so a head
 * page and an image page at the same index are not equal.
 */
package com.dorvalor.rocket.reader.model;

import com.dorvalor.rocket.entity.EpisodeEntity;

import java.io.Serializable;

public abstract class EpisodePage implements Serializable {

	private static final long serialVersionUID = -3748059643143453493L;
	
	public int index;

	public EpisodeEntity mEpisode;

	public EpisodePage(int index, EpisodeEntity episode) {
		this.index = index;
		this.mEpisode = episode;

	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares; e.g. index 2 with a null episode
		// gives 31*(31*1+2)+0 = 1023.
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		result = prime * result + ((mEpisode == null) ? 0 : mEpisode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EpisodePage other = (EpisodePage) obj;
		if (index != other.index)
			return false;
		if (mEpisode == null) {
			if (other.mEpisode != null)
				return false;
		} else if (!mEpisode.equals(other.mEpisode))
			return false;
		return true;
	}

	@Override
	public String toString() {
		String s = "EpisodePage";
		// Appends the episode's online URL for this index, or a single space when there is no
		// episode.
		s += this.mEpisode == null ? " " : this.mEpisode.getOnlineUrl(index);
		return s;
	}
}
