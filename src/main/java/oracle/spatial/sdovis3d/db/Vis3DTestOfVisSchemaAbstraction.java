/*
 * Command-line check that connects to an Oracle database with the connect string, user name and
 * password given as arguments, installs that connection as the visualization schema, and then
 * reads every record of the named theme through an SdoIterator. It prints the first record's
 * geometry and texture coordinates, then the total record count and the elapsed time.
 */
package oracle.spatial.sdovis3d.db;

import java.net.MalformedURLException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.sdovis3d.SdoIterator;

public class Vis3DTestOfVisSchemaAbstraction
{
    public Vis3DTestOfVisSchemaAbstraction() {}


    public static void main(String[] args) throws MalformedURLException, SQLException 
    {
        // Four arguments are required in this order; with fewer, the array access throws
        // ArrayIndexOutOfBoundsException before any connection is made.
        String connectStr = args[0];
        String username = args[1];
        String passwd= args[2];
        String themeName = args[3];

        DriverManager.registerDriver(new OracleDriver());
        OracleConnection oc = (OracleConnection) DriverManager.getConnection (connectStr, username, passwd);
        // Must run before getSchema() below, which reads the schema set here.
        Vis3DSchema.setSchema(oc, null);

        // The timing covers the theme lookup, the whole iteration and the first record's printing.
        long start = System.currentTimeMillis();
        SdoIterator iter = new SdoIteratorFromTheme(Vis3DSchema.getSchema().getSceneManager().lookupTheme(themeName), true);
        boolean first = iter.hasNext();
        if(first)
        {
            System.out.println("First record:");
            SdoIterator.Sdo3dTuple tup = iter.next();
            System.out.println(tup.getGeom());
            System.out.println(Arrays.toString(tup.getTextureCoords()));
        }
        else
        {
            System.out.println("Empty result");
        }
        // Example: a theme with 5 records gives count 1 here, the loop adds 4, and 5 is printed.
        int count = first ? 1 : 0; // 1st record, if any, was already consumed
        while(iter.hasNext())
        {
            iter.next();
            count++;
        }
        long end = System.currentTimeMillis();

        System.out.println("Total # of records: " + count);
        // The millisecond difference is divided by 1000.0 to give fractional seconds, e.g. 1500 ms
        // prints 1.5s.
        System.out.println("Time: " + ((end-start)/1000.0) + "s");

    }

    
}
