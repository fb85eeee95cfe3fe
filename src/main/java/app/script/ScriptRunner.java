/*
 * Interprets byte-coded script entries from loaded StageData channels, running each started entry
 * in a slot on its own thread. startNamed finds an entry by name and starts a top-level slot. run
 * steps every runnable slot opcode by opcode until the entry ends, yields, calls a child entry or
 * issues a command. A command suspends its slot and becomes a request; pollRequests asks the host
 * whether it may proceed, and resumeRequest then makes the slot runnable and wakes run.
 * pendingCount counts runnable slots, and run waits on this object while it is zero.
 */
package app.script;

import java.io.IOException;

public final class ScriptRunner implements Runnable {

    /**
     * Capacity of channels.
     */
    private int channelCount;
    /**
     * Loaded script files. An entry runs in the channel it was found in, and a null element is a
     * free place.
     */
    private StageData channels[];
    private int slotCount = 255;
    /**
     * 0 free, 1 runnable, 2 suspended on a call or a request.
     */
    private int slotState[];
    private int slotEntry[];
    /**
     * Byte offset of the slot's next opcode in its channel data; readByte and readInt advance it.
     */
    private int slotOffset[];
    /**
     * The parent slot to resume when this slot ends, or 300 for a top-level start.
     */
    private int slotParent[];
    /**
     * Channel index of each slot; every read and every counts or texts access goes through it.
     */
    private byte slotChannel[];
    /**
     * 30 variables per slot: slot s owns indexes s * 30 to s * 30 + 29.
     */
    private int slotVars[];
    private byte slotDepth[];
    /**
     * Arguments of the latest readArgs, argCount of them, shared by all slots.
     */
    private int args[];
    private int argCount;
    private int maxRequests = 255;
    /**
     * 0 free, 1 new, 4 waiting on isReady.
     */
    private int reqState[];
    private int reqCommand[];
    private int reqSlot[];
    private int reqArgCount[];
    private int reqArgs[][];
    private ScriptHost host;
    private boolean blocking = true;
    protected static String scriptDir = "/script/";
    protected static String stringExt = ".str";
    private Thread thread;
    private boolean running = false;
    private static boolean verbose = false;
    /**
     * Number of runnable slots. It is static, so every runner shares it; close and resetSlots set
     * it to 0.
     */
    private static int pendingCount = 0;
    /**
     * Request whose host callback is running; savedAt and textAt read through it.
     */
    private int curRequest;

    public static void setPaths(String dir, String ext) {
        scriptDir = null;
        stringExt = null;
        scriptDir = dir;
        stringExt = ext;
    }

    public final synchronized void close() {
        // Clearing running and notifying wakes a waiting run thread, which then leaves its loop.
        // Both methods lock this object, so close only gets in while run is waiting.
        running = false;
        if (!blocking) {
            notify();
        }
        if (channels != null) {
            for (int i = 0; i < channels.length; i++) {
                if (channels[i] != null) {
                    channels[i].release();
                    channels[i] = null;
                }
            }
            channels = null;
        }
        if (slotState != null) {
            slotState = null;
        }
        if (slotEntry != null) {
            slotEntry = null;
        }
        if (slotOffset != null) {
            slotOffset = null;
        }
        if (slotParent != null) {
            slotParent = null;
        }
        if (slotVars != null) {
            slotVars = null;
        }
        if (args != null) {
            args = null;
        }
        if (reqState != null) {
            reqState = null;
        }
        if (reqCommand != null) {
            reqCommand = null;
        }
        if (reqSlot != null) {
            reqSlot = null;
        }
        if (reqArgCount != null) {
            reqArgCount = null;
        }
        if (reqArgs != null) {
            for (int l1 = 0; l1 < maxRequests; l1++) {
                if (reqArgs[l1] != null) {
                    reqArgs[l1] = null;
                }
            }

            reqArgs = null;
        }
        if (slotDepth != null) {
            slotDepth = null;
        }
        System.gc();
        pendingCount = 0;
    }

    public ScriptRunner(ScriptHost host, boolean flag, int slots, int requests, int frameSize) {
        // Allocates five channels, five slots and five requests, with 30 variables per slot and 25
        // arguments per request. blocking is set false, so the run thread is always started here.
        channelCount = 5;
        channels = new StageData[channelCount];
        slotCount = 5;
        maxRequests = 5;
        slotState = new int[slotCount];
        slotEntry = new int[slotCount];
        slotOffset = new int[slotCount];
        slotParent = new int[slotCount];
        slotVars = new int[slotCount * 30];
        slotChannel = new byte[slotCount];
        slotDepth = new byte[slotCount];
        args = new int[25];
        reqState = new int[maxRequests];
        reqCommand = new int[maxRequests];
        reqSlot = new int[maxRequests];
        reqArgCount = new int[maxRequests];
        reqArgs = new int[maxRequests][25];
        this.host = host;
        blocking = false;
        if (!blocking) {
            running = true;
            pendingCount = 0;
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void loadChannel(String baseName, boolean flag) throws IOException {
        // Takes the first empty channel unless a channel with the same baseName comes before it.
        // The scan stops at that first gap. With every channel full and none matching, nothing is
        // loaded.
        for (int k = 0; k < channelCount; k++) {
            if (channels[k] == null) {
                channels[k] = new StageData(baseName, false);
                return;
            }
            if (channels[k].baseName.equals(baseName)) {
                return;
            }
        }

    }

    private void closeChannel(int i) {
        channels[i].release();
        channels[i] = null;
    }

    public final void stopAll() {
        // Slots are freed first, so none stays runnable on a channel released below.
        resetSlots();
        for (int i = 0; i < channelCount; i++) {
            if (channels[i] != null) {
                closeChannel(i);
            }
        }

    }

    private synchronized void wakeRunner() {
        if (!blocking) {
            notify();
        }
    }

    public final synchronized void resetSlots() {
        // Frees every request and every slot and leaves the channels loaded.
        for (int i = 0; i < maxRequests; i++) {
            if (reqState[i] != 0) {
                reqState[i] = 0;
            }
        }

        for (int i = 0; i < slotCount; i++) {
            if (slotState[i] != 0) {
                slotState[i] = 0;
            }
        }

        pendingCount = 0;
    }

    /**
     * Takes the first free slot; with none free, the start is dropped and false is returned. Only
     * top-level starts (300) wake the runner, because child starts happen inside run itself.
     * Synchronized, so a start from the caller's thread and the run thread never claim one slot.
     */
    private synchronized boolean startSlot(int channel, int entry, int parent, boolean flag) {
        for (int slot = 0; slot < slotCount; slot++) {
            if (slotState[slot] == 0) {
                slotEntry[slot] = entry;
                slotOffset[slot] = channels[channel].offsets[entry];
                slotState[slot] = 1;
                slotChannel[slot] = (byte) channel;
                slotDepth[slot] = channels[channel].flags[entry];
                pendingCount++;
                slotParent[slot] = parent;
                if (parent == 300) {
                    wakeRunner();
                }
                return true;
            }
        }

        return false;
    }

    public final void startNamed(String name) {
        int entry = -1;
        int channel = -1;
        // Channels are searched in order and the first matching name wins; an unknown name starts
        // nothing.
        for (int k = 0; k < channelCount; k++) {
            if (channels[k] == null) {
                continue;
            }
            StageData stageData = channels[k];
            int j1;
            for (j1 = 0; j1 < stageData.names.length; j1++) {
                if (name.equals(stageData.names[j1])) {
                    break;
                }
            }

            // j1 equal to names.length means this channel has no entry of that name.
            entry = j1 != stageData.names.length ? j1 : -1;
            if (entry != -1) {
                channel = k;
                break;
            }
        }

        if (entry != -1 && channel != -1) {
            startSlot(channel, entry, 300, false);
        }
    }

    public final int argAt(int i) {
        int value = 0;
        // An index outside args prints the stack trace and yields 0.
        try {
            value = args[i];
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return value;
    }

    public final int savedAt(int i) {
        int value = 0;
        try {
            // Reads the arguments copied for curRequest, so it gives the right values only while
            // pollRequests has curRequest set during a host callback.
            value = reqArgs[curRequest][i];
        } catch (Exception exception) {
            exception.printStackTrace();
            exception.printStackTrace();
        }
        return value;
    }

    /**
     * The saved argument indexes the texts of the channel that the requesting slot runs from.
     */
    public final short[] textAt(int i) {
        int index = savedAt(i);
        byte channel = slotChannel[reqSlot[curRequest]];
        return channels[channel].texts[index];
    }

    /**
     * Holds this object's lock for its whole loop except inside wait, so synchronized calls from
     * other threads block until no slot is runnable.
     */
    public final synchronized void run() {
        try {
            while (running) {
                for (int i = 0; i < slotCount; i++) {
                    // The condition reduces to state 1, so only runnable slots are stepped.
                    if (slotState[i] != 0 && slotState[i] != 2 && slotState[i] == 1) {
                        boolean immediate = false;
                        try {
                            do {
                                byte opcode;
                                // A byte of -1 (0xFF) ends the entry. A called child makes its
                                // parent runnable again, and then its own slot is freed.
                                if ((opcode = readByte(i)) == -1) {
                                    if (slotParent[i] != 300) {
                                        slotState[slotParent[i]] = 1;
                                        pendingCount++;
                                    }
                                    clearSlot(i);
                                    break;
                                }
                                if (opcode == 5) {
                                    byte subOp;
                                    // 21 yields: the slot stays runnable and continues from this
                                    // point on the next pass over the slots.
                                    if ((subOp = readByte(i)) == 21) {
                                        break;
                                    }
                                    if (subOp == 20) {
                                        slotDepth[i]++;
                                        continue;
                                    }
                                    // 19 jumps to an absolute offset in the channel data.
                                    if (subOp == 19) {
                                        int target = readInt(i);
                                        slotOffset[i] = target;
                                        continue;
                                    }
                                    // 11 assigns readValue to a channel count (scope 1) or a slot
                                    // variable (scope 2); any other scope still consumes the
                                    // value.
                                    if (subOp == 11) {
                                        byte scope = readByte(i);
                                        byte index = readByte(i);
                                        if (scope == 1) {
                                            channels[slotChannel[i]].counts[index] = readValue(i);
                                            continue;
                                        }
                                        if (scope == 2) {
                                            slotVars[index + i * 30] = readValue(i);
                                        }
                                        continue;
                                    }
                                    // 18 assigns the host's answer for the query id read by
                                    // readArgs; the byte after the index is skipped.
                                    if (subOp == 18) {
                                        byte scope = readByte(i);
                                        byte index = readByte(i);
                                        readByte(i);
                                        int query = readArgs(i);
                                        if (scope == 1) {
                                            channels[slotChannel[i]].counts[index] = host.valueOf(query);
                                            continue;
                                        }
                                        if (scope == 2) {
                                            slotVars[index + i * 30] = host.valueOf(query);
                                        }
                                        continue;
                                    }
                                    // 5 and 7 jump only when the comparison fails: a true compare
                                    // skips the four-byte target, a false one jumps. With left 3
                                    // and right 5 under operator 12 (greater), compare is false
                                    // and the slot jumps.
                                    if (subOp == 5) {
                                        if (compare(i)) {
                                            readInt(i);
                                            continue;
                                        }
                                        int target = readInt(i);
                                        slotOffset[i] = target;
                                        continue;
                                    }
                                    // 6, 8 and 9 jump unconditionally.
                                    if (subOp == 6) {
                                        int target = readInt(i);
                                        slotOffset[i] = target;
                                        continue;
                                    }
                                    if (subOp == 7) {
                                        if (compare(i)) {
                                            readInt(i);
                                            continue;
                                        }
                                        int target = readInt(i);
                                        slotOffset[i] = target;
                                        continue;
                                    }
                                    if (subOp == 8) {
                                        int target = readInt(i);
                                        slotOffset[i] = target;
                                        continue;
                                    }
                                    if (subOp == 9) {
                                        int target = readInt(i);
                                        slotOffset[i] = target;
                                        continue;
                                    }
                                    // Call. This slot suspends and the child records it as parent,
                                    // so the child's -1 makes this slot runnable again. With no free
                                    // slot the call is dropped and this slot runs on.
                                    if (subOp == 10) {
                                        byte entry = readByte(i);
                                        if (!startSlot(slotChannel[i], entry, i, false)) {
                                            continue;
                                        }
                                        slotState[i] = 2;
                                        pendingCount--;
                                        break;
                                    }
                                    // Any other sub-opcode is passed over after its byte.
                                    continue;
                                }
                                // Opcodes other than 4 and 5 are single bytes and are skipped.
                                if (opcode != 4) {
                                    continue;
                                }
                                int command;
                                // readArgs returns the id as a signed byte, so adding 256 maps it
                                // into 0..255: byte -6 becomes command 250.
                                if ((command = readArgs(i)) < 0) {
                                    command += 256;
                                }
                                if (immediate) {
                                    for (int k4 = 0; k4 < maxRequests; k4++) {
                                        if (reqState[k4] == 0) {
                                            slotState[i] = 2;
                                            reqSlot[k4] = i;
                                            reqCommand[k4] = command;
                                            reqArgCount[k4] = argCount;
                                            for (int l4 = 0; l4 < argCount; l4++) {
                                                reqArgs[k4][l4] = args[l4];
                                            }

                                            int previousRequest = curRequest;
                                            curRequest = k4;
                                            if (!host.canProceed(command)) {
                                                host.isReady(command);
                                            }
                                            slotState[i] = 1;
                                            curRequest = previousRequest;
                                            break;
                                        }
                                    }
                                    continue;
                                }
                                // Records the command in the first free request and suspends the
                                // slot, and pollRequests picks it up in state 1. With every
                                // request busy nothing is recorded, and the slot, still runnable,
                                // goes on past the command on the next pass.
                                for (int i4 = 0; i4 < maxRequests; i4++) {
                                    if (reqState[i4] == 0) {
                                        slotState[i] = 2;
                                        pendingCount--;
                                        reqSlot[i4] = i;
                                        reqCommand[i4] = command;
                                        reqArgCount[i4] = argCount;
                                        for (int j4 = 0; j4 < argCount; j4++) {
                                            reqArgs[i4][j4] = args[j4];
                                        }

                                        reqState[i4] = 1;
                                        break;
                                    }
                                }

                                // A command always ends this slot's turn.
                                break;
                            } while (true);
                        } catch (Exception exception) {
                            // A failing slot prints the trace, keeps its state, and the loop moves
                            // on to the next slot.
                            exception.printStackTrace();
                        }
                    }
                }

                // With nothing runnable, the thread waits for a notify from startSlot,
                // resumeRequest or close. In blocking mode run returns instead, because
                // pollRequests calls it inline.
                if (pendingCount == 0) {
                    if (!blocking) {
                        try {
                            if (running) {
                                wait();
                                continue;
                            }
                            break;
                        } catch (InterruptedException interruptedexception) {
                            continue;
                        }
                    }
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void clearSlot(int slot) {
        // Lowers pendingCount, so it is only for a slot that is currently runnable.
        slotState[slot] = 0;
        pendingCount--;
    }

    private int readValue(int slot) {
        // Operand encoding: kinds 1 and 2 add an index byte for a channel count or a slot
        // variable, and kind 6 adds a four-byte literal. Any other kind reads nothing more and
        // gives 0.
        byte kind = readByte(slot);
        int value = 0;
        if (kind == 1) {
            byte index = readByte(slot);
            value = channels[slotChannel[slot]].counts[index];
        } else if (kind == 2) {
            byte index = readByte(slot);
            value = slotVars[index + slot * 30];
        } else if (kind == 6) {
            value = readInt(slot);
        }
        return value;
    }

    private boolean compare(int slot) {
        // Both operands are read before the switch, so the offset moves past them even for an
        // unknown operator, which gives false. Operators are 12 >, 13 <, 14 >=, 15 <=, 16 == and
        // 17 !=.
        byte operator = readByte(slot);
        int left = readValue(slot);
        int right = readValue(slot);
        switch (operator) {
            case 17: // '\021'
                if (left != right) {
                    return true;
                } else {
                    return false;
                }

            case 16: // '\020'
                if (left == right) {
                    return true;
                } else {
                    return false;
                }

            case 14: // '\016'
                if (left >= right) {
                    return true;
                } else {
                    return false;
                }

            case 15: // '\017'
                if (left <= right) {
                    return true;
                } else {
                    return false;
                }

            case 12: // '\f'
                if (left > right) {
                    return true;
                } else {
                    return false;
                }

            case 13: // '\r'
                if (left < right) {
                    return true;
                } else {
                    return false;
                }
        }
        return false;
    }

    /**
     * The length is given in bytes, four per int. args holds 25 ints, so at most 100 bytes of
     * arguments fit.
     */
    private int readArgs(int slot) {
        byte id = readByte(slot);
        argCount = readInt(slot) / 4;
        for (int j = 0; j < argCount; j++) {
            args[j] = readInt(slot);
        }

        return id;
    }

    private int readInt(int slot) {
        StageData channel = channels[slotChannel[slot]];
        int pos = slotOffset[slot];
        // Big-endian: bytes 00 00 01 02 give 258. Masking with 0xff stops a negative byte from
        // spreading sign bits.
        int value = (channel.data[pos] & 0xff) << 24 | (channel.data[pos + 1] & 0xff) << 16
                | (channel.data[pos + 2] & 0xff) << 8
                | channel.data[pos + 3] & 0xff;
        slotOffset[slot] += 4;
        return value;
    }

    private byte readByte(int slot) {
        StageData channel = channels[slotChannel[slot]];
        int pos = slotOffset[slot];
        // Signed, so 0xFF returns -1, which run reads as the end of an entry.
        byte value = channel.data[pos];
        slotOffset[slot]++;
        return value;
    }

    /**
     * Releases the whole channel of the current request's slot, then frees that slot. The slot is
     * suspended, so it is no longer counted in pendingCount.
     */
    public final void endRequest() {
        // curRequest must name the request whose callback is running, which pollRequests sets
        // before calling the host.
        int slot = reqSlot[curRequest];
        closeChannel(slotChannel[slot]);
        slotState[slot] = 0;
    }

    /**
     * A slot whose channel was released in the meantime is freed instead of resumed, and only a
     * resumed slot is counted.
     */
    private synchronized void resumeRequest(int request) {
        int slot = reqSlot[request];
        // The request is freed first, so its place can be reused.
        reqState[request] = 0;
        if (channels[slotChannel[slot]] == null) {
            slotState[slot] = 0;
        } else {
            slotState[slot] = 1;
            pendingCount++;
        }
        wakeRunner();
    }

    /**
     * A new request gets one canProceed check. If it fails, the request moves to state 4 and is
     * polled with isReady on every later call. curRequest is set first so the host can read
     * savedAt and textAt during those callbacks.
     */
    public final void pollRequests() {
        if (!running) {
            return;
        }
        // In blocking mode the interpreter runs inline on this thread until nothing is runnable.
        if (blocking && pendingCount > 0) {
            run();
        }
        for (int i = 0; i < maxRequests; i++) {
            if (reqState[i] == 0) {
                continue;
            }
            if (reqState[i] == 2) {
                continue;
            }
            curRequest = i;
            int command;
            // Uses the same 0..255 mapping as run.
            if ((command = reqCommand[i]) < 0) {
                command += 256;
            }
            if (reqState[i] == 1) {
                if (host.canProceed(command)) {
                    resumeRequest(i);
                } else {
                    reqState[i] = 4;
                }
                continue;
            }
            if (reqState[i] == 4 && host.isReady(command)) {
                resumeRequest(i);
            }
        }

    }
}
