/*
 * Declares a package-private marker interface with no members.
 */
package oracle.spatial.sdovis3d.db;

interface MultiLODTheme {
}
