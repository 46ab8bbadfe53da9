package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import static com.ibm.rmi.corba.TypeCodeImpl.unalias;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynUnion;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * A DynAny of a union: component 0 is the discriminator, component 1 the active member if the
 * discriminator selects one. Changing the discriminator (also through its component) activates
 * the member it selects, at its default value, unless that member is already active.
 */
public class DynUnionImpl extends DynAnyImpl implements DynUnion {
    private final TypeCode disc;
    private final int deflt;
    private final long[] labels;
    private int active = -1;

    DynUnionImpl(ORB orb, TypeCode type) {
        super(orb, type);
        try {
            disc = real.discriminator_type();
            deflt = real.default_index();
            labels = new long[names.length];
            // The default member has no real label, so its slot stays 0 and find skips it.
            for (int i = 0; i < labels.length; i++) if (i != deflt) labels[i] = TypeCodeImpl.discValue(real.member_label(i));
        } catch (Exception e) {
            throw fail(this, "DynUnionImpl:36", e);
        }
    }

    /** Sets the discriminator component to a value given as a long. */
    private void setDisc(long v) {
        OutputStream out = orb.create_output_stream();
        // The value is written in the width of the unaliased discriminator type and read back into
        // component 0; other kinds take a long long.
        switch (unalias(disc).kind().value()) {
        case TCKind._tk_short: case TCKind._tk_ushort: out.write_short((short) v); break;
        case TCKind._tk_long: case TCKind._tk_ulong: case TCKind._tk_enum: out.write_long((int) v); break;
        case TCKind._tk_boolean: out.write_boolean(v != 0); break;
        case TCKind._tk_char: out.write_char((char) v); break;
        case TCKind._tk_wchar: out.write_wchar((char) v); break;
        default: out.write_longlong(v);
        }
        comps.get(0).read(out.create_input_stream());
    }

    /** The member a discriminator value selects: the explicit label's, else the default one (or -1). */
    private int find(long v) {
        // Skipping deflt keeps the placeholder 0 from matching as a label.
        for (int i = 0; i < labels.length; i++) if (i != deflt && labels[i] == v) return i;
        // deflt is -1 without a default case, so an unmatched value then selects no member.
        return deflt;
    }

    /** A discriminator value that no explicit label uses, or -1 if every value is used. */
    private long unused() {
        long limit = Long.MAX_VALUE;
        TCKind k = unalias(disc).kind();
        if (k == TCKind.tk_boolean) limit = 2;
        // An enum discriminator has only as many values as enumerators.
        if (k == TCKind.tk_enum) limit = DynAnyImpl.make(orb, disc).names.length;
        // Values 0 to labels.length give one more candidate than there are labels, so one is free
        // unless boolean or enum limits are reached first.
        for (long v = 0; v < limit && v <= labels.length; v++) if (find(v) == deflt) return v;
        return -1;
    }

    /** Makes member m (or none, -1) the active one; an active member of the same name stays. */
    private void activate(int m) {
        // Repeated entries of one member share its name; switching among their labels keeps the
        // member's value.
        if (m >= 0 && active >= 0 && names[m].equals(names[active]) && comps.size() == 2) {
            active = m;
            return;
        }
        while (comps.size() > 1) comps.remove(1);
        active = m;
        // A newly active member starts at its default value.
        if (m >= 0) comps.add(make(orb, types[m]));
    }

    /** Activates the member the discriminator component selects. */
    private void sync() {
        // discValue turns the discriminator's Any into a long comparable with labels.
        activate(find(TypeCodeImpl.discValue(comps.get(0).value)));
    }

    void init() {
        comps.add(make(orb, disc));
        // If member 0 is the default case it has no label to copy, so a value no label uses
        // selects it; otherwise member 0's label does.
        if (deflt == 0) setDisc(unused());
        else setDisc(labels[0]);
        sync();
    }

    void read(InputStream in) {
        comps.get(0).read(in);
        // The member's type is known only after the discriminator is read, so sync must come
        // between the two reads.
        sync();
        if (active >= 0) comps.get(1).read(in);
        seek(0);
    }

    void write(OutputStream out) {
        // The discriminator may have been changed through its component, so the member is resynced
        // before writing.
        sync();
        super.write(out);
    }

    /** Returns the number of components: 2 with an active member, else 1. */
    public int component_count() {
        check();
        // Resynced on each count, since get_discriminator lets callers change the discriminator
        // directly.
        sync();
        return comps.size();
    }

    /** Returns the discriminator. */
    public DynAny get_discriminator() {
        check();
        return comps.get(0);
    }

    /** Sets the discriminator (of the discriminator type), activating the member it selects. */
    public void set_discriminator(DynAny d) throws TypeMismatch {
        check();
        if (!disc.equivalent(d.type())) throw new TypeMismatch();
        comps.get(0).assign(d);
        // The active member becomes current if there is one, else the discriminator.
        pos = has_no_active_member() ? 0 : 1;
    }

    /** Activates the default member; TypeMismatch without an explicit default case. */
    public void set_to_default_member() throws TypeMismatch {
        // A value no explicit label uses selects the default member; allowed only with a default
        // case.
        setUnused(deflt >= 0);
    }

    /** Leaves no active member; TypeMismatch with a default case or if the labels use every value. */
    public void set_to_no_active_member() throws TypeMismatch {
        // Without a default case a value no label uses selects nothing.
        setUnused(deflt < 0);
    }

    /** Sets the discriminator to a value no explicit label uses, if allowed. */
    private void setUnused(boolean allowed) throws TypeMismatch {
        check();
        long v = unused();
        if (!allowed || v < 0) throw new TypeMismatch();
        setDisc(v);
        sync();
        pos = 0;
    }

    /** True if the discriminator selects no member. */
    public boolean has_no_active_member() {
        return component_count() == 1;
    }

    /** Returns the kind of the discriminator type. */
    public TCKind discriminator_kind() {
        check();
        return unalias(disc).kind();
    }

    /** Returns the active member; InvalidValue if none. */
    public DynAny member() throws InvalidValue {
        if (has_no_active_member()) throw new InvalidValue();
        return comps.get(1);
    }

    /** Returns the active member's name; InvalidValue if none. */
    public String member_name() throws InvalidValue {
        // Called only for its InvalidValue when no member is active.
        member();
        return names[active];
    }

    /** Returns the kind of the active member's type; InvalidValue if none. */
    public TCKind member_kind() throws InvalidValue {
        member();
        return types[active].kind();
    }
}
