package oracle.spatial.sdovis3d.db;

import oracle.jdbc.OracleConnection;

/**
 * The database that the viewer shows: its connection, themes and scenes, and the viewpoint that the
 * viewer starts from.
 */
public class Vis3DSchema {
    /**
     * Null until setSchema runs; every database class reaches the connection through it.
     */
    public static Vis3DSchema SCHEMA;

    private final OracleConnection m_connection;
    private DbSceneManager m_sceneManager;
    public DbViewpoint m_viewpoint;

    private Vis3DSchema(OracleConnection connection) {
        m_connection = connection;
    }

    public static Vis3DSchema getSchema() {
        return SCHEMA;
    }

    /** Loads the themes, then the scenes, then the named viewpoint (none when the name is null). */
    public static void setSchema(OracleConnection connection, String viewpointName) {
        // Assigned first, because the steps below reach the connection through getSchema().
        SCHEMA = new Vis3DSchema(connection);
        // Runs before any theme is built.
        ForeignKey.prepareStatements();
        SCHEMA.m_sceneManager = new DbSceneManager();
        // The viewpoint is read last, after the themes and scenes are loaded.
        if (viewpointName != null) SCHEMA.m_viewpoint = DbViewpoint.getViewpoint(viewpointName);
    }

    public OracleConnection getConnection() {
        return m_connection;
    }

    public DbSceneManager getSceneManager() {
        return m_sceneManager;
    }
}
