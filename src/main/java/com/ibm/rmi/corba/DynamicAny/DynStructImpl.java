package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynStruct;
import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * A DynAny of a struct or an exception: one component per member. An exception's value
 * starts with its repository id.
 */
public class DynStructImpl extends DynAnyImpl implements DynStruct
{
    DynStructImpl(ORB orb, TypeCode type)
    {
        super(orb, type);
    }

    void init()
    {
        for (TypeCode t : types) comps.add(make(orb, t));
    }

    boolean composite()
    {
        return !comps.isEmpty();
    }

    void read(InputStream in)
    {
        if (real.kind() == TCKind.tk_except) in.read_string();
        super.read(in);
    }

    void write(OutputStream out)
    {
        if (real.kind() == TCKind.tk_except) out.write_string(id());
        super.write(out);
    }

    /** The current member's name. */
    public String current_member_name() throws TypeMismatch, InvalidValue
    {
        return memberName();
    }

    /** The current member's kind. */
    public TCKind current_member_kind() throws TypeMismatch, InvalidValue
    {
        return memberKind();
    }

    /** The members as name-value pairs. */
    public NameValuePair[] get_members()
    {
        return pairs();
    }

    /** Sets the members from name-value pairs. */
    public void set_members(NameValuePair[] value) throws TypeMismatch, InvalidValue
    {
        setMembers(value);
    }

    /** The members as name-DynAny pairs. */
    public NameDynAnyPair[] get_members_as_dyn_any()
    {
        return pairsDyn();
    }

    /** Sets the members from name-DynAny pairs. */
    public void set_members_as_dyn_any(NameDynAnyPair[] value) throws TypeMismatch, InvalidValue
    {
        setMembersDyn(value);
    }
}
