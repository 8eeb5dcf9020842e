/*
 * Small in-memory stand-in for the MidiShare server, its static API. Events, sequences and
 * filters are int handles into tables here. Refnum 0 is MidiShare itself (the physical input and
 * output). SendIm/SendAt queue an event; at its date one daemon delivery thread hands a copy to
 * every open application connected from the sender whose filter accepts the event's port, type
 * and channel, by calling its ReceiveAlarm; sends to refnum 0 are consumed. Scheduled tasks run
 * on the same thread, all in date order.
 */
package grame.midishare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.PriorityQueue;

public class Midi {
    static class Ev { int type, chan, port, data0, data1, date, link; }
    static class Seq { int first, last; }
    /** something due at a date: a send from src of ev, or a task of appl */
    static class Due { int date, src, ev; long order; MidiAppl appl; MidiTask task; }

    static final long T0 = System.nanoTime();
    static int nextHandle = 1;
    static long nextOrder;
    static final HashMap<Integer, Ev> evs = new HashMap<>();
    static final HashMap<Integer, Seq> seqs = new HashMap<>();
    static final HashMap<Integer, boolean[][]> filters = new HashMap<>();
    static final MidiAppl[] appls = new MidiAppl[64];
    static final String[] names = new String[64];
    static final boolean[][] connected = new boolean[64][64];
    static final PriorityQueue<Due> queue = new PriorityQueue<>((a, b) -> a.date != b.date
            ? Integer.compare(a.date, b.date) : Long.compare(a.order, b.order));

    static {
        names[0] = "MidiShare";
        Thread t = new Thread(Midi::deliver, "MidiShare stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** A freed or unknown handle reads as a blank event. */
    static synchronized Ev ev(int h) {
        Ev e = evs.get(h);
        return e == null ? new Ev() : e;
    }

    public static int Share() { return 1; }

    public static synchronized int GetTime() { return (int) ((System.nanoTime() - T0) / 1000000); }

    // applications and connections

    static synchronized int open(MidiAppl appl, String name) {
        for (int r = 1; r < 64; r++)
            if (names[r] == null) { appls[r] = appl; names[r] = name; return r; }
        return -1;
    }

    static synchronized void close(MidiAppl appl) {
        int r = appl.refnum;
        if (r < 1 || appls[r] != appl) return;
        appls[r] = null;
        names[r] = null;
        for (int i = 0; i < 64; i++) connected[r][i] = connected[i][r] = false;
    }

    public static synchronized void Connect(int src, int dst, int state) { connected[src][dst] = state != 0; }

    public static synchronized int IsConnected(int src, int dst) { return connected[src][dst] ? 1 : 0; }

    public static synchronized int CountAppls() {
        int n = 0;
        for (String s : names) if (s != null) n++;
        return n;
    }

    /** The refnum of the index-th open application (1 is MidiShare itself), or -1. */
    public static synchronized int GetIndAppl(int index) {
        for (int r = 0; r < 64; r++) if (names[r] != null && --index == 0) return r;
        return -1;
    }

    public static synchronized String GetName(int ref) { return names[ref]; }

    // filters: ports, types (0..255) and channels (0..15), all accepted at first

    static synchronized int newFilter() {
        boolean[][] f = { new boolean[256], new boolean[256], new boolean[16] };
        for (boolean[] a : f) java.util.Arrays.fill(a, true);
        filters.put(nextHandle, f);
        return nextHandle++;
    }

    public static synchronized void AcceptPort(int filter, int port, int state) { filters.get(filter)[0][port] = state != 0; }
    public static synchronized void AcceptType(int filter, int type, int state) { filters.get(filter)[1][type] = state != 0; }
    public static synchronized void AcceptChan(int filter, int chan, int state) { filters.get(filter)[2][chan] = state != 0; }

    // events

    public static synchronized int NewEv(int type) {
        Ev e = new Ev();
        e.type = type;
        evs.put(nextHandle, e);
        return nextHandle++;
    }

    public static synchronized int CopyEv(int ev) {
        Ev e = ev(ev), c = new Ev();
        c.type = e.type; c.chan = e.chan; c.port = e.port; c.data0 = e.data0; c.data1 = e.data1; c.date = e.date;
        evs.put(nextHandle, c);
        return nextHandle++;
    }

    public static synchronized void FreeEv(int ev) { evs.remove(ev); }

    public static void SetChan(int ev, int chan) { ev(ev).chan = chan; }
    public static int GetChan(int ev) { return ev(ev).chan; }
    public static void SetPort(int ev, int port) { ev(ev).port = port; }
    public static int GetPort(int ev) { return ev(ev).port; }
    public static void SetDate(int ev, int date) { ev(ev).date = date; }
    public static int GetDate(int ev) { return ev(ev).date; }
    public static int GetType(int ev) { return ev(ev).type; }
    public static int GetLink(int ev) { return ev(ev).link; }
    public static void SetData0(int ev, int v) { ev(ev).data0 = v; }
    public static int GetData0(int ev) { return ev(ev).data0; }
    public static void SetData1(int ev, int v) { ev(ev).data1 = v; }
    public static int GetData1(int ev) { return ev(ev).data1; }

    /** Field 0 is data0, field 1 data1. */
    public static void SetField(int ev, int field, int v) { if (field == 0) SetData0(ev, v); else SetData1(ev, v); }
    public static int GetField(int ev, int field) { return field == 0 ? GetData0(ev) : GetData1(ev); }

    // sequences: events linked in date order

    public static synchronized int NewSeq() {
        seqs.put(nextHandle, new Seq());
        return nextHandle++;
    }

    public static synchronized void FreeSeq(int seq) {
        Seq s = seqs.remove(seq);
        for (int e = s == null ? 0 : s.first, next; e != 0; e = next) {
            next = ev(e).link;
            evs.remove(e);
        }
    }

    public static synchronized int GetFirstEv(int seq) { return seqs.get(seq).first; }
    public static synchronized int GetLastEv(int seq) { return seqs.get(seq).last; }

    /** Inserts ev after every event of the same or an earlier date. */
    public static synchronized void AddSeq(int seq, int ev) {
        Seq s = seqs.get(seq);
        Ev e = ev(ev);
        if (s.first == 0 || ev(s.last).date <= e.date) {
            if (s.first == 0) s.first = ev; else ev(s.last).link = ev;
            s.last = ev;
            e.link = 0;
        } else if (ev(s.first).date > e.date) {
            e.link = s.first;
            s.first = ev;
        } else {
            int p = s.first;
            while (ev(ev(p).link).date <= e.date) p = ev(p).link;
            e.link = ev(p).link;
            ev(p).link = ev;
        }
    }

    /** For tools.MidiSequence.RemoveEv: unlinks ev from seq, keeping the event. */
    public static synchronized void removeEv(int seq, int ev) {
        Seq s = seqs.get(seq);
        int prev = 0;
        for (int e = s.first; e != 0; prev = e, e = ev(e).link) {
            if (e != ev) continue;
            if (prev == 0) s.first = ev(e).link; else ev(prev).link = ev(e).link;
            if (s.last == e) s.last = prev;
            ev(e).link = 0;
            return;
        }
    }

    // sending and scheduling

    public static void SendIm(int ref, int ev) { SendAt(ref, ev, GetTime()); }

    public static void SendAt(int ref, int ev, int date) {
        SetDate(ev, date);
        schedule(null, null, ref, date, ev);
    }

    static synchronized Due schedule(MidiAppl appl, MidiTask task, int src, int date, int ev) {
        Due d = new Due();
        d.appl = appl; d.task = task; d.src = src; d.date = date; d.ev = ev; d.order = nextOrder++;
        queue.add(d);
        Midi.class.notifyAll();
        return d;
    }

    /** The delivery thread: runs each due send or task in date order, outside the lock. */
    static void deliver() {
        while (true) {
            Due d;
            ArrayList<Object[]> out = new ArrayList<>();
            synchronized (Midi.class) {
                try {
                    while (queue.isEmpty() || queue.peek().date > GetTime())
                        Midi.class.wait(queue.isEmpty() ? 0 : Math.max(1, queue.peek().date - GetTime()));
                } catch (InterruptedException e) {
                    return;
                }
                d = queue.poll();
                if (d.task == null) {
                    Ev e = ev(d.ev);
                    for (int r = 1; r < 64; r++) {
                        if (!connected[d.src][r] || appls[r] == null) continue;
                        boolean[][] f = filters.get(appls[r].filter);
                        if (f[0][e.port & 255] && f[1][e.type & 255] && f[2][e.chan & 15])
                            out.add(new Object[] { appls[r], CopyEv(d.ev) });
                    }
                    evs.remove(d.ev);
                } else if (appls[Math.max(0, d.appl.refnum)] != d.appl) {
                    continue; // closed before its task came due
                }
            }
            if (d.task != null) out.add(new Object[] { d.appl, null });
            for (Object[] o : out) {
                try {
                    if (o[1] == null) d.task.Execute(d.appl, d.date);
                    else ((MidiAppl) o[0]).ReceiveAlarm((Integer) o[1]);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
