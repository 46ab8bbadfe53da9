package example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The example server: java example.Server IORFILE [-ORBxxx value ...]. Connects a Calc
 * servant, writes its IOR (first line) and a corbaloc:iiop:1.0 URL of it (second line) to
 * IORFILE, and serves until killed.
 */
public class Server {
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(args, props);
        CalcServant servant = new CalcServant();
        orb.connect(servant);
        com.ibm.CORBA.iiop.Profile p = ((com.ibm.CORBA.iiop.ORB) orb).objectToIOR(servant).getProfile();
        StringBuilder loc = new StringBuilder("corbaloc:iiop:1.0@" + p.getHost() + ":" + p.getPort() + "/");
        for (byte b : p.getObjectKeyObject().getBytes()) {
            // The mask keeps a negative byte to two hex digits: -1 becomes %ff.
            loc.append(String.format("%%%02x", b & 0xff));
        }
        // Writing a temp file and then moving it means a client reading IORFILE never sees a
        // half-written file.
        Files.write(Paths.get(args[0] + ".tmp"), (orb.object_to_string(servant) + "\n" + loc + "\n").getBytes());
        Files.move(Paths.get(args[0] + ".tmp"), Paths.get(args[0]), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        orb.run();
    }
}
