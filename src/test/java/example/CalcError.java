package example;

/** The user exception of the example interface: exception CalcError { long code; string why; }. */
public class CalcError extends org.omg.CORBA.UserException {
    /**
     * Repository id of the IDL exception, also passed to super as the message.
     */
    static final String ID = "IDL:example/CalcError:1.0";
    public final int code;
    public final String why;

    public CalcError(int code, String why) {
        super(ID);
        this.code = code;
        this.why = why;
    }
}
