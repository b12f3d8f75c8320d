/*
 * A sound resource that holds its playback flags (stream, looping), a format type string, optional
 * in-memory MP3 and OGG bytes, and two dirty flags that record whether the clip must still be
 * written to disk and to cache. copy rebuilds a clip from its metadata only, while setTo also
 * takes the source's byte arrays. Atlas memory usage is measured from the saved file size, trying
 * the .ogg file first and then .mp3, and the in-memory figure is cached until memoryUsageUpdated
 * clears it and notifies the owning atlas.
 */
package callera.core.engine.sound;

import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import callera.core.api.Reference;
import callera.core.lib.AbstractResource;
import callera.core.lib.AtlasResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.util.Locations;

public final class ISoundClip extends Resource implements AtlasResource {
    private static final Logger log = Logger.getLogger(ISoundClip.class);

    public enum SoundFormat {
        MP3, OGG;

        /**
         * Only the file name's extension is used, so a name with no extension gives an empty
         * string, which fromExtension rejects.
         */
        public static SoundFormat fromFile(File file) {
            return fromExtension(FilenameUtils.getExtension(file.getName()));
        }

        /**
         * Matching ignores case, so "OGG" and "ogg" both give OGG; any other extension, including
         * the empty one, throws IllegalArgumentException.
         */
        public static SoundFormat fromExtension(String ext) {
            if (ext.equalsIgnoreCase("mp3")) {
                return MP3;
            } else if (ext.equalsIgnoreCase("ogg")) {
                return OGG;
            } else {
                throw new IllegalArgumentException("Unsupported sound extension: " + ext);
            }
        }

        public String getExtension() {
            // The English locale keeps the lower-cased name independent of the default locale, so
            // the result is always "mp3" or "ogg".
            return this.name().toLowerCase(Locale.ENGLISH);
        }

        /**
         * Compares ignoring case, so "theme.OGG" counts as OGG.
         */
        public boolean isFileOfFormat(File file) {
            return FilenameUtils.getExtension(file.getName()).equalsIgnoreCase(getExtension());
        }
    }

    private boolean stream = false, looping = false;

    /**
     * Must be non-null, since isTracker calls equals on it.
     */
    private String type;

    /**
     * Both stay null until a setter or setTo assigns them; the constructor never fills them.
     */
    private byte[] bytesMP3, bytesOGG;

    private boolean mustWriteToCache = false;

    private boolean mustWriteToDisk = false;

    // Atlas

    private int atlasID;

    /**
     * Per-scale byte counts for the in-memory query; null means not yet computed or cleared by
     * memoryUsageUpdated.
     */
    private long[] atlasMemory;

    public ISoundClip(Reference ref, String name, String desc, boolean shared, int onlineID, String type,
                      boolean stream, boolean looping, int atlasID) {
        super(name, desc, ref);

        this.type = type;
        this.stream = stream;
        this.looping = looping;
        this.shared = shared;
        this.onlineID = onlineID;

        this.atlasID = atlasID;
    }

    @Override
    public ISoundClip copy() {
        // The copy gets a fresh reference copy but no byte data, no dirty flags and no cached
        // memory figures.
        return new ISoundClip(getReferenceCopy(), this.getName(), getDescription(), shared, onlineID, this.type, this.stream,
                this.looping, atlasID);
    }

    @Override
    public void setTo(AbstractResource r) {
        // Throws ClassCastException if r is not an ISoundClip.
        ISoundClip s = (ISoundClip) r;
        this.setReference(s.getReferenceCopy());
        this.setName(s.getName());
        this.setDescription(s.getDescription());

        this.type = s.type;
        this.stream = s.stream;
        this.looping = s.looping;
        this.shared = s.shared;
        this.onlineID = s.onlineID;

        // The arrays are assigned, not cloned, so both clips then share the same byte arrays.
        this.bytesMP3 = s.bytesMP3;
        this.bytesOGG = s.bytesOGG;

        this.atlasID = s.atlasID;
    }


    @Override
    public void load() {
        // The guard makes repeated load calls do nothing after the first.
        if (!hasLoaded()) {
            // Tracker clips skip the debug log but still load.
            if (!isTracker()) {
                log.debug("Loading Sound " + getID());
            }
            super.load();
        }
    }

    @Override
    public void unload() {
        if (hasLoaded()) {
            super.unload();
        }
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public byte[] getBytesMP3() {
        return bytesMP3;
    }

    public void setBytesMP3(byte[] bytes) {
        this.bytesMP3 = bytes;
    }

    public byte[] getBytesOGG() {
        return bytesOGG;
    }

    public void setBytesOGG(byte[] bytes) {
        this.bytesOGG = bytes;
    }

    // Writing

    public boolean isTracker() {
        // The comparison is case-sensitive, so "XM" is not treated as a tracker type.
        return type.equals("s3m") || type.equals("xm") || type.equals("mod");
    }

    /**
     * Sets both flags together; each is then cleared on its own by markDiskAsClean or
     * markCacheAsClean.
     */
    public void markAsMustWrite() {
        this.mustWriteToDisk = true;
        this.mustWriteToCache = true;
    }

    public void markDiskAsClean() {
        this.mustWriteToDisk = false;
    }

    public boolean mustWriteToDisk() {
        return this.mustWriteToDisk;
    }

    public void markCacheAsClean() {
        this.mustWriteToCache = false;
    }

    public boolean mustWriteToCache() {
        return this.mustWriteToCache;
    }

    // Atlas

    @Override
    public int getAtlasID() {
        return atlasID;
    }

    @Override
    public void setAtlasID(int atlasID) {
        this.atlasID = atlasID;
    }

    @Override
    public long[] getMemoryUsage(boolean onDisk) {
        // The cached array is reused only for the in-memory query; an on-disk query always
        // measures the file again.
        if (!onDisk && (atlasMemory != null)) {
            return atlasMemory;
        } else {
            // File.length returns 0 for a missing file, which is what triggers the .mp3 fallback
            // below.
            File f = new File(Locations.getSavedResourceLocation(Game.getGame()) + this.getID() + ".ogg");
            long l = f.length();

            if (l == 0) {
                f = new File(Locations.getSavedResourceLocation(Game.getGame()) + this.getID() + ".mp3");
                l = f.length();
            }

            // Every scale gets the same size. For example, with three scales and a 4096-byte .ogg
            // file, the result is {4096, 4096, 4096}.
            long[] mem = new long[Game.Scale.values().length];
            for (int i = 0; i < mem.length; i++) {
                mem[i] = l;
            }

            // On-disk results are not cached, so atlasMemory only ever holds figures from
            // in-memory queries.
            if (onDisk) {
            	return mem;
            }
            
            this.atlasMemory = mem;
            return mem;
        }
    }

    @Override
    public void memoryUsageUpdated() {
        // Clearing the cache first makes the next getMemoryUsage(false) measure the file again
        // before the atlas recomputes its totals.
        atlasMemory = null;
        Game.getGame().getAtlas(this.getAtlasID()).memoryUsageUpdated();
    }
}
