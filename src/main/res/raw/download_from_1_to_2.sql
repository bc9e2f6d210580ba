-- Version 2 of dorvalor_downloads.db keeps the episode's order, album cover and album name.
ALTER TABLE dorvalor_downloads ADD COLUMN episode_order INTEGER DEFAULT 0;
ALTER TABLE dorvalor_downloads ADD COLUMN album_cover_url TEXT;
ALTER TABLE dorvalor_downloads ADD COLUMN album_name TEXT;
