package oracle.spatial.sdovis3d.db;

/**
 * Marker interface for themes with a single level of detail.
 */
interface SingleLODTheme {
}
