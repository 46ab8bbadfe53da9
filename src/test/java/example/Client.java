/*
 * Calls each Calc operation once against the server and prints the results. The ORB class comes
 * from the properties, and the -ORB options in args are passed to ORB.init. The reference is read
 * from the file named by the first argument. It is the IOR on line one, or the corbaloc URL on
 * line two when the second argument is "corbaloc".
 */
package example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The example client: java example.Client IORFILE [corbaloc] [-ORBxxx value ...]. Reads the
 * server's IOR (or, with "corbaloc", its corbaloc URL) from IORFILE and calls it.
 */
public class Client {
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(args, props);
        String ref = Files.readAllLines(Paths.get(args[0])).get(args.length > 1 && args[1].equals("corbaloc") ? 1 : 0);
        CalcStub calc = new CalcStub(orb.string_to_object(ref));
        System.out.println("add " + calc.add(2, 3));
        org.omg.CORBA.IntHolder whole = new org.omg.CORBA.IntHolder();
        org.omg.CORBA.DoubleHolder frac = new org.omg.CORBA.DoubleHolder();
        calc.split(3.25, whole, frac);
        System.out.println("split " + whole.value + " " + frac.value);
        System.out.println("echo " + (calc.echo("h\u00e9llo").equals("h\u00e9llo") ? "ok" : "wrong"));
        try {
            calc.fail(7);
        } catch (CalcError e) {
            System.out.println("user exception " + e.code + " " + e.why);
        }
        try {
            calc.crash();
        } catch (org.omg.CORBA.BAD_PARAM e) {
            System.out.println("system exception " + e.minor + " " + e.completed.value());
        }
        calc.note("noted");
        // Note is oneway, so it may not have run when the call returns. This loop polls lastNote
        // up to 50 times, 100 ms apart, so about five seconds.
        for (int i = 0; i < 50 && !calc.lastNote().equals("noted"); i++) {
            Thread.sleep(100);
        }
        System.out.println("oneway " + calc.lastNote());
        System.out.println("is_a " + calc._is_a(CalcStub.ID) + " " + calc._is_a("IDL:other:1.0") + " " + calc._non_existent());
        // Passing calc as its own argument makes the server call itself back, so 20 plus 22 gives
        // 42.
        System.out.println("via " + calc.addVia(calc, 20, 22));
        orb.destroy();
    }
}
