package oracle.spatial.sdovis3d.db;

import com.sun.j3d.utils.image.TextureLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.Texture2D;

import oracle.jdbc.LargeObjectAccessMode;
import oracle.jdbc.OracleBlob;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.sdovis3d.ClientTheme;
import oracle.spatial.sdovis3d.SdoId;
import oracle.spatial.sdovis3d.Vis3DConfig;
import oracle.spatial.sdovis3d.Vis3dThemeSubSubLOD;
import oracle.spatial.sdovis3d.WrapVis3D;

/**
 * This class implements shared texture caches.
 * There are 3 texture caches, all keyed by TextureID:
 * - "at startup" cache preloaded into memory at startup
 * - "on demand" cache loaded into memory on demand
 * - all cached textures also cached on disk
 * Using these caches, this class also brokers texture requests from themes.
 */
public class SharedDbTextures {
    /**
     * Built once when the class loads, so a failure to decode the configured default texture makes
     * the whole class unusable.
     */
    private final static Texture2D DEFAULT_TEXTURE = SharedDbTextures.blobTextureToTexture2D(Vis3DConfig.DEFAULT_TEXTURE);
    private static final String TEXTURE_CACHE_DIRECTORY_STRING_ON_DEMAND = "TextureCache/OnDemand";
    private static final String TEXTURE_CACHE_DIRECTORY_STRING_AT_STARTUP = "TextureCache/AtStartup";
    private static final String CACHED_TEXTURE_FILE_EXTENSION = "PNG";
    /**
     * With "PNG" this gives ".png", used both to filter cached files and to name new ones.
     */
    private static final String CACHED_TEXTURE_FILE_SUFFIX = "." + CACHED_TEXTURE_FILE_EXTENSION.toLowerCase();
    private final static File TEXTURE_CACHE_DIRECTORY_ON_DEMAND = new File(TEXTURE_CACHE_DIRECTORY_STRING_ON_DEMAND);
    private final static File TEXTURE_CACHE_DIRECTORY_AT_STARTUP = new File(TEXTURE_CACHE_DIRECTORY_STRING_AT_STARTUP);
    private final static CachedTextureFilenameFilter CACHED_TEXTURE_FILE_NAME_FILTER = new CachedTextureFilenameFilter();
    private final static DbTheme[] THEME_ARRAY_TYPE_PATTERN = new DbTheme[0];
    private final static SdoId[] SDOID_ARRAY_TYPE_PATTERN = new SdoId[0];
    /**
     * Maps keyed by theme, then by texture ID; none of them is synchronized, so every access must
     * stay on one thread.
     */
    private static HashMap<DbTheme, TexturesByID> IN_MEMORY_TEXTURES_BY_DBTHEME = new HashMap<DbTheme, TexturesByID>();
    private static HashMap<DbTheme, TextureIds> ON_DISK_ON_DEMAND_TEXTURE_IDS_BY_THEME = new HashMap<DbTheme, TextureIds>();
    private static HashMap<DbTheme, TextureIds> ON_DISK_AT_STARTUP_TEXTURE_IDS_BY_THEME = new HashMap<DbTheme, TextureIds>();
    private static HashMap<DbTheme, TextureRequestsByID> TEXTURE_REQUESTS_BY_DBTHEME = new HashMap<DbTheme, TextureRequestsByID>();
    /**
     * Public queue of LoadTextureRequest objects; nothing here runs them, so whoever drains it
     * must call execute().
     */
    public static Vector<LoadTextureRequest> m_cacheTextureRequests =
        new Vector<LoadTextureRequest>();

    private static class TextureIds extends HashSet<SdoId> {
        public TextureIds() {
            super();
        }

        public String
        toString() {
            return (this.size() + " Texture IDs");
        }
    }

    private static class TexturesByID extends HashMap<SdoId, Texture2D> {
    
        public TexturesByID() {
            super();
        }

        public String
        toString() {
            return (this.size() + " Textures");
        }
    }

    private static class TextureRequestsByID extends HashMap<SdoId, Vector<Appearance>> {
    
        public TextureRequestsByID() {
            super();
        }

        public String
        toString() {
            return (this.size() + " Requests");
        }
    }

    /**
     * Set when a request is recorded and cleared at the start of streamTexturesFromDB, which
     * returns at once while it is false.
     */
    private static boolean HAS_NEW_TEXTURES = false;

    public static Texture2D m_texture;

    public static class CachedTextureFilenameFilter implements FilenameFilter {
        public boolean
        accept(File dir, String name) {
            return (name.endsWith(CACHED_TEXTURE_FILE_SUFFIX));
        }
    }

    // Load the disk cache contents for the themes of the viewpoint's scene.
    static {
        // Any failure here is rethrown as a RuntimeException, so the class fails to initialize and
        // later uses of it fail too.
        DbScene viewpointScene = null;
        try {
            viewpointScene = Vis3DSchema.SCHEMA.m_viewpoint.m_scene;
        } catch (NullPointerException e) {
            // A missing viewpoint gets its own message; any other null in the chain is wrapped as
            // is.
            if (Vis3DSchema.SCHEMA.m_viewpoint == null) {
                throw new RuntimeException("Schema has a NULL viewpoint.");
            } else {
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        loadDiskCacheTableOfContents(TEXTURE_CACHE_DIRECTORY_ON_DEMAND, ON_DISK_ON_DEMAND_TEXTURE_IDS_BY_THEME, "on disk", viewpointScene);        
        loadDiskCacheTableOfContents(TEXTURE_CACHE_DIRECTORY_AT_STARTUP, ON_DISK_AT_STARTUP_TEXTURE_IDS_BY_THEME, "at startup", viewpointScene);
        // Every texture listed in the "at startup" table is read into memory now, so startup time
        // grows with that folder's size.
        preLoadDiskCacheContents(TEXTURE_CACHE_DIRECTORY_AT_STARTUP, ON_DISK_AT_STARTUP_TEXTURE_IDS_BY_THEME, "at startup");
    }

    /**
     * Registers each listed texture in memory; a duplicate ID for a theme throws from
     * registerSharedJavaTextureAsLoaded.
     */
    private static void
    preLoadDiskCacheContents(File diskCacheLocalFileSystemPath,
                             HashMap<DbTheme, TextureIds> diskCacheTableOfContents, String cacheNameString) {
        System.out.println("Preloading textures (" + cacheNameString + ") from " + diskCacheLocalFileSystemPath.getAbsolutePath() + "...");
        for (Iterator<DbTheme> iThemeCache = diskCacheTableOfContents.keySet().iterator();
                iThemeCache.hasNext(); ) {
            long t1 = System.currentTimeMillis();
            DbTheme theme = iThemeCache.next();
            // A null key is skipped, though only non-null themes are ever put into the table.
            if (theme != null) {
                System.out.print(theme + "...");
                int nFiles = 0;
                for (Iterator<SdoId> iTextureId = diskCacheTableOfContents.get(theme).iterator(); iTextureId.hasNext(); ) {
                    SdoId textureId = iTextureId.next();
                    nFiles++;
                    loadAndRegisterDiskCachedTexture(theme, textureId, getCachedAtStartupTextureRelativeFolderPath(theme));
                }
                long t2 = System.currentTimeMillis();
                System.out.println(" " + nFiles + " textures: " + (t2 - t1) + " ms");
            }
        }    
    }

    /*
     * Reads the IDs of the cached texture files, one folder per theme, into the given table of contents.
     * Only themes in the given scene are included (all themes if the scene is null).
     */
    private static void
    loadDiskCacheTableOfContents(File diskCacheLocalFileSystemPath,
                                 HashMap<DbTheme, TextureIds> diskCacheTableOfContents, String cacheNameString, DbScene scene) {
        // A missing root folder is created, so listFiles below returns an empty array rather than
        // null on the first run.
        if (!diskCacheLocalFileSystemPath.exists()) {
            diskCacheLocalFileSystemPath.mkdirs();
            System.out.println("Create folder " + diskCacheLocalFileSystemPath.getAbsolutePath());
        }
        // Each entry's name is looked up as a theme name; entries matching no theme are ignored.
        File[] dirs = diskCacheLocalFileSystemPath.listFiles();
        for (int i = 0; i < dirs.length; i++) {
            File dir = dirs[i];
            DbTheme theme = Vis3DSchema.getSchema().getSceneManager().lookupTheme(dir.getName());
            // Check that there is a theme.
            if (theme != null) {
                // Check that the theme is in the current scene.
                if ((scene == null) || scene.containsDisplayedTheme(theme)) {
                    // Folders mean something to us. Files do not.
                    if (dir.isDirectory()) {
                        String[] textureIds = dir.list(CACHED_TEXTURE_FILE_NAME_FILTER);
                        TextureIds textureIdsAsSdoIds = new TextureIds();
                        for (int j = 0; j < textureIds.length; j++) {
                            // Strips the extension, for example "abc.png" becomes "abc", before
                            // turning the name into an SdoId.
                            String textureId = textureIds[j].substring(0,textureIds[j].length() - CACHED_TEXTURE_FILE_SUFFIX.length());
                            textureIdsAsSdoIds.add(SdoId.transformTextureIdStringToTextureId(textureId));
                        }
                        // Replaces any entry already held for this theme rather than merging into
                        // it.
                        diskCacheTableOfContents.put(theme, textureIdsAsSdoIds);
                    }
                }
            }
        }
        System.out.println("Files (" + cacheNameString + ") in disk cache: " + diskCacheTableOfContents);
    }

    /*
     * Make sure the static initialization block at the top of this file gets executed.
     */
    public static void setup() {
    }

    /**
     * Column type 1 is a BLOB, 2 is a URL string; any other value throws.
     */
    private static Texture2D
    readTexture(OracleResultSet texturesResultSet, DbTheme theme, SdoId textureId) 
    throws SQLException {
        Texture2D texture = null;
        switch (theme.m_textureColumnType) {
        case 1:
            // Read BLOB texture
            OracleBlob blob = texturesResultSet.getBLOB(1);
            // Also writes the image to the on-demand disk cache as a side effect.
            texture = blobTextureToTexture2D(blob, textureId, theme);
            break;
        case 2:
            // Read URL texture
            try {
                // A malformed URL or load failure is reported once and yields null, which callers
                // treat as "not loaded".
                texture = urlTextureToTexture2D(new URL(texturesResultSet.getString(1)));
            } catch (Exception e) {
                // A null texture is not applied, so the default texture stays in place.
                texture = null;
                WrapVis3D.Vis3dExceptionHandler.raiseOnce(e);
            }
            break;
        default:
            throw new RuntimeException();
        }
        return (texture);
    }

    /**
     * Sets the texture of appearance to texture.  If the appearance's user data is a Vis3dThemeSubSubLOD, its LOD distance is reverted.
     * @param texture: the Texture2D to be set in the given Java 3D Appearance.
     * @param appearance: a Java 3D Appearance, which may or may not be a Vis3dThemeSubSubLOD.
     */
    private static void
    applyTextureToAppearance(Texture2D texture, Appearance appearance) {
        setTexture(appearance, texture);
    }

    private static void
    applyTextureToAppearances(Texture2D texture, Vector<Appearance> appearances) {
        if (appearances == null) {
            return;
        }
        for (Iterator<Appearance> iAppearance = appearances.iterator(); iAppearance.hasNext();) {
            Appearance appearance = iAppearance.next();
            applyTextureToAppearance(texture, appearance);
        }
    }

    /*
     * Prepare and execute a query for a single texture.
     */
    private static OracleResultSet
    getTextureByIdResultSet(DbTheme theme, SdoId textureId) throws SQLException {
        OracleResultSet textureResultSet = null;
        try {
            // The theme's shared prepared statement is reused; one bind parameter per ID
            // component, numbered from 1.
            for (int i = 0; i < textureId.m_id.length; i++) {
                theme.m_queryStmSingleSharedTexture.setString(i + 1, textureId.m_id[i]);
            }
            textureResultSet = (OracleResultSet) theme.m_queryStmSingleSharedTexture.executeQuery();
        } catch (SQLException e) {
            throw new RuntimeException("Query: "+theme.m_queryStringSingleSharedTexture, e);
        }
        return (textureResultSet);
    }

    private static void
    streamTextureFromResultSet(SdoId textureId, OracleResultSet textureResultSet, DbTheme theme, Vector<Appearance> appearances)
    throws SQLException {
        Texture2D texture = null;
        // Zero rows leave the appearances on the default texture, and their request has already
        // been removed.
        if (textureResultSet.next()) {
            texture = readTexture(textureResultSet, theme, textureId);
            if (texture != null) {
                // Register shared texture as loaded.
                registerSharedJavaTextureAsLoaded(theme, textureId, texture);
                applyTextureToAppearances(texture, appearances);
            }
        }
        // A second row is an error even though the first was already applied.
        if (textureResultSet.next()) throw new RuntimeException("Only one texture expected.");
    }

    /**
     * A null theme passes the type checks and is then used as an ordinary map key.
     */
    private static void streamTexturesFromDBTable(DbTheme theme) {
        if (theme != null) {
            // Requests for textures from basic map tiles are handled separately.
            if (theme instanceof DbThemeOfMapTiles) return;
            // Requests for textures from URLs are handled separately.
            if (theme instanceof DbThemeOfTINsByPyramidLevel &&
                    theme.getStyle().getTextureStyle().isTextureURLDefined() != null) return;
        }
        try {
            // For this theme, if we are not already holding a list of textures, create a list to hold the on-demand textures.
            if (!IN_MEMORY_TEXTURES_BY_DBTHEME.containsKey(theme)) {
                IN_MEMORY_TEXTURES_BY_DBTHEME.put(theme, new TexturesByID());
            }
            TextureRequestsByID textureRequestsByID = TEXTURE_REQUESTS_BY_DBTHEME.get(theme);
            // Take each pending request and stream only the textures not already loaded.
            SdoId[] textureIds = textureRequestsByID.keySet().toArray(SDOID_ARRAY_TYPE_PATTERN);
            for (int nTexture = 0; nTexture < textureIds.length; nTexture++) {
                SdoId textureId = textureIds[nTexture];
                // Removed before streaming, so a failed load is not retried unless the request is
                // made again.
                Vector<Appearance> appearances = textureRequestsByID.remove(textureId);
                // Already-loaded IDs are skipped and their appearances dropped, as
                // requestLoadingOfSharedTexture applied the texture at request time.
                if (!IN_MEMORY_TEXTURES_BY_DBTHEME.get(theme).containsKey(textureId)) {
                    streamTexture(theme, textureId, appearances);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }        
    }

    private static void
    streamTexture(DbTheme theme, SdoId textureId, Vector<Appearance> appearances)
    throws SQLException {
        OracleResultSet textureResultSet = getTextureByIdResultSet(theme, textureId);
        streamTextureFromResultSet(textureId, textureResultSet, theme, appearances);
    }

    public static void
    streamTexturesFromDB() {
        if (HAS_NEW_TEXTURES) {
            // Cleared before the work, so a request added while streaming sets it again and is
            // picked up next call.
            HAS_NEW_TEXTURES = false;
            // Make a copy of the set of themes in the current list of texture requests,
            // so the loop can iterate over them while the requests are processed.
            DbTheme[] themes = TEXTURE_REQUESTS_BY_DBTHEME.keySet().toArray(SharedDbTextures.THEME_ARRAY_TYPE_PATTERN);
            for (int nTheme = 0; nTheme < themes.length; nTheme++) {
                streamTexturesFromDBTable(themes[nTheme]);            
            }
        }
    }


    /**
     * A pending load from a URL or a path string, run later by execute().
     */
    public static class LoadTextureRequest {
        private final DbTheme m_theme;
        private final SdoId m_textureId;
        private URL m_textureURL = null;
        private String m_textureStr = null;

    
        private Texture2D m_texture;

        public LoadTextureRequest(DbTheme theme, SdoId textureId, URL textureURL) {
            m_theme = theme;
            m_textureId = textureId;
            m_textureURL = textureURL;           
        }

        public LoadTextureRequest(DbTheme theme, SdoId textureId, String textureStr){
            m_theme  = theme;
            m_textureId = textureId;
            m_textureStr = textureStr;
        }

        /**
         * Null until execute() has run.
         */
        public Texture2D getMapTile(){
          return m_texture;
        }

        public void execute() {
            Texture2D texture = null;
            // The URL form wins when both are set; otherwise the string is used.
            if( m_textureURL != null){
                texture = urlTextureToTexture2D(m_textureURL);
            } else {
                texture = urlTextureToTexture2D(m_textureStr);
            }
            m_texture = texture;
            // Throws if this ID is already registered for the theme.
            registerSharedJavaTextureAsLoaded(m_theme, m_textureId, texture);
            // Needs a pending request for this theme and ID; without one the removal yields null
            // and iteration throws.
            for (Iterator<Appearance> iAppearance= TEXTURE_REQUESTS_BY_DBTHEME.get(m_theme).remove(m_textureId).iterator();
                    iAppearance.hasNext();) {
                Appearance appearance = iAppearance.next();
                setTexture(appearance, texture);
            }
        }
       
    }
    

    public static void loadTextureAsync(DbTheme theme, SdoId textureId, URL textureURL){
        LoadTextureRequest request = new LoadTextureRequest(theme,textureId, textureURL);
        m_cacheTextureRequests.add(request);
        // The request has not run yet, so this always stores null.
        m_texture = request.getMapTile();
    }

    public static void loadTextureAsync(DbTheme theme, SdoId textureId,  String textureStr){
        LoadTextureRequest request = new LoadTextureRequest(theme,textureId, textureStr);
        m_cacheTextureRequests.add(request);
        m_texture = request.getMapTile();
    }

    public static Texture2D getTexture2D(){
      return m_texture;
    }


    /**
     * Reads from the given folder and registers in memory; never writes to disk.
     */
    private static Texture2D
    loadAndRegisterDiskCachedTexture(DbTheme theme, SdoId textureId, String cachedTextureRelativeFolderPath) {
        Texture2D texture = urlTextureToTexture2D(getCachedTextureRelativeFilePath(textureId, cachedTextureRelativeFolderPath));
        registerSharedJavaTextureAsLoaded(theme, textureId, texture);
        return (texture);
    }

    /**
     * Registers a newly loaded shared texture for future reuse.
     * @param textureId: The key for the texture.
     * @param texture: The java 3D texture
     */
    private static void
    registerSharedJavaTextureAsLoaded(DbTheme theme, SdoId textureId, Texture2D texture) {
        TexturesByID sharedTexturesByID = IN_MEMORY_TEXTURES_BY_DBTHEME.get(theme);
        if (sharedTexturesByID == null) {
            sharedTexturesByID = new TexturesByID();
            IN_MEMORY_TEXTURES_BY_DBTHEME.put(theme, sharedTexturesByID);
        }
        // One texture per theme and ID; a second registration throws instead of replacing the
        // first.
        if (sharedTexturesByID.containsKey(textureId)) {
            // Not legal to register a texture that has already been loaded.
            throw new RuntimeException("Texture key " + textureId + " already loaded!");
        }
        sharedTexturesByID.put(textureId, texture);
    }

    private static void
    setTexture(Appearance appearance, Texture2D texture) {
        ClientTheme.setTexture(texture, appearance);
        // User data must be null or a Vis3dThemeSubSubLOD, or the cast throws.
        Vis3dThemeSubSubLOD appearanceLOD = (Vis3dThemeSubSubLOD) appearance.getUserData();
        if (appearanceLOD != null) {
            // Restore the LOD distance.
            appearanceLOD.revertDistance();
        }
    }

    /**
     * Shows the default texture at once, then tries memory, then the on-demand disk cache, and
     * only then queues a database load.
     */
    public static void
    requestLoadingOfSharedTexture(DbTheme theme, SdoId textureId, Appearance appearance) {
        // Set first, so the appearance never shows nothing while a load is pending.
        ClientTheme.setTexture(DEFAULT_TEXTURE, appearance);
        TexturesByID texturesByID = IN_MEMORY_TEXTURES_BY_DBTHEME.get(theme);
        if (texturesByID != null) {
            // We are holding a texture cache for this theme.
            Texture2D texture = texturesByID.get(textureId);
            if (texture != null) {
                // We are holding this texture.  Just use it and return.
                setTexture(appearance, texture);
                return;
            }
        }
        TextureIds textureIdsAsSdoIds = ON_DISK_ON_DEMAND_TEXTURE_IDS_BY_THEME.get(theme);
        if ((textureIdsAsSdoIds != null) && textureIdsAsSdoIds.contains(textureId)) {
            // We have this texture available in a local disk cache.  Get it and return it.
            setTexture(appearance, loadAndRegisterDiskCachedTexture(theme, textureId, getCachedOnDemandTextureRelativeFolderPath(theme)));
            return;
        }
        // The requested shared texture is not currently loaded.  Record a request for the texture.  Don't load the
        // texture yet.  The texture will be read and swapped in later, when the data loading thread gets around to it.
        createTextureRequest(theme, textureId, appearance);
    }

    private static void
    createTextureRequest(DbTheme theme, SdoId textureId, Appearance appearance) {
        TextureRequestsByID textureRequestsByID = TEXTURE_REQUESTS_BY_DBTHEME.get(theme);
        if (textureRequestsByID == null) {
            textureRequestsByID = new TextureRequestsByID();
            TEXTURE_REQUESTS_BY_DBTHEME.put(theme, textureRequestsByID);
        }
        Vector<Appearance> appearances = textureRequestsByID.get(textureId);
        if (appearances == null) {
            appearances = new Vector<Appearance>();
            textureRequestsByID.put(textureId, appearances);
        }
        // Several appearances may wait on one ID; all get the texture when it arrives.
        appearances.add(appearance);
        HAS_NEW_TEXTURES = true;
    }

    /*
     * @return the given BLOB as a BufferedImage.
     * The BufferedImage is also saved as a file in the on-demand disk cache.
     * The file name is based simply on texture ID; an existing file with that name is overwritten.
     */
    public static BufferedImage
    blobTextureToBufferedImage(OracleBlob blob, SdoId textureId, DbTheme theme) {
        try {
            blob.open(LargeObjectAccessMode.MODE_READONLY);
            BufferedImage bufferedImage;
            // The stream and the BLOB are closed also when reading throws.
            try (InputStream blobInputStream = blob.getBinaryStream()) {
                bufferedImage = ImageIO.read(blobInputStream);
            } finally {
                blob.close();
            }
            // Create the on-demand texture cache directory for this theme, if it doesn't already exist.
            File textureCacheLocalFileSystemPathForTheme = new File(getCachedOnDemandTextureRelativeFolderPath(theme));
            if (!textureCacheLocalFileSystemPathForTheme.exists()) {
                // mkdir creates only the last level; the on-demand root is made by the static
                // initializer.
                textureCacheLocalFileSystemPathForTheme.mkdir();
                System.out.println("Create folder " + textureCacheLocalFileSystemPathForTheme.getAbsolutePath());
            }
            // Save the texture as a file in an on-demand disk cache.
            ImageIO.write(bufferedImage, CACHED_TEXTURE_FILE_EXTENSION, 
                    new File(getCachedTextureRelativeFilePath(textureId, getCachedOnDemandTextureRelativeFolderPath(theme))));
            return (bufferedImage);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String
    getCachedOnDemandTextureRelativeFolderPath(DbTheme theme) {
        return (TEXTURE_CACHE_DIRECTORY_STRING_ON_DEMAND + '/' + theme.getName());
    }

    private static String
    getCachedAtStartupTextureRelativeFolderPath(DbTheme theme) {
        return (TEXTURE_CACHE_DIRECTORY_STRING_AT_STARTUP + '/' + theme.getName());
    }

    /**
     * Counters only feed logging and are not thread-safe.
     */
    private static int URL_TEXTURE_COUNTER = 0;
    private static int FILE_TEXTURE_COUNTER = 0;
    private static int DB_TEXTURE_COUNTER = 0;

    public static Texture2D
    urlTextureToTexture2D(URL url) {
        try {
            URL_TEXTURE_COUNTER++;
            TextureLoader textureLoader =
                new TextureLoader(url, null);
            Texture2D texture = (Texture2D) textureLoader.getTexture();
            // The image of level 0 stays readable on every texture loaded here.
            texture.getImage(0).setCapability(ImageComponent.ALLOW_IMAGE_READ);
            return (texture);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Texture2D
    urlTextureToTexture2D(String urlString) {
        FILE_TEXTURE_COUNTER++;
        TextureLoader textureLoader =
            new TextureLoader(urlString, null);
        Texture2D texture = (Texture2D) textureLoader.getTexture();
        texture.getImage(0).setCapability(ImageComponent.ALLOW_IMAGE_READ);
        return (texture);
    }

    public static Texture2D
    blobTextureToTexture2D(OracleBlob blob, SdoId textureId, DbTheme theme) {
        System.out.printf("Load BLOB texture %d: %s\n", ++DB_TEXTURE_COUNTER, textureId);
        return (blobTextureToTexture2D(blobTextureToBufferedImage(blob, textureId, theme)));
    }

    public static Texture2D
    blobTextureToTexture2D(BufferedImage bufferedImage) {
        TextureLoader textureLoader =
            new TextureLoader(bufferedImage);
        Texture2D texture = (Texture2D) textureLoader.getTexture();
        texture.getImage(0).setCapability(ImageComponent.ALLOW_IMAGE_READ);
        return (texture);
    }

    /*
     * Get the file path of the cached version of the given texture.
     */
    public static String
    getCachedTextureRelativeFilePath(SdoId textureId, String cachedTextureRelativeFolderPath) {
        // For example folder "TextureCache/OnDemand/T" and ID "x" give
        // "TextureCache/OnDemand/T/x.png".
        return (cachedTextureRelativeFolderPath + '/' + textureId.toString() + CACHED_TEXTURE_FILE_SUFFIX);
    }
}
