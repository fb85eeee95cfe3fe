/*
 * Static registry of tasks keyed by slot. slotStates holds each slot's lifecycle byte, tasks holds
 * the loaded records, and activeIndices with activeParams form a packed list of active tasks with
 * remaining counters. init must run first; addTask loads a record and marks its slot added,
 * activate moves it into the active list, the match methods advance counters or test targets and
 * mark the slot completed, and remove drops a completed task and closes the gap. save and load
 * write all of this to the ByteStore record "Tasks0", and reset clears it.
 */
package app.task;

import app.game.io.ByteStore;

public final class TaskManager {
    // per-slot state: 0 none, 1 added, 2 active, 3 completed, 4 removed
    private static byte[] slotStates;
    /**
     * Number of slot states; load reads exactly this many state bytes.
     */
    private static short capacity;
    private static TaskEntry[] tasks;
    /**
     * Length of tasks and the bound addTask and activate search.
     */
    private static int taskCount;
    private static byte listSize;
    /**
     * Positions into tasks for the first activeCount active entries; -1 marks an unused position.
     */
    private static short[] activeIndices;
    /**
     * Remaining counts per active type 0 or 1 task, one per id/count pair; null for other types.
     */
    private static short[][] activeParams;
    private static byte activeCount;

    /**
     * Half-open range: with min 5 and max 9, values 5 to 8 pass and 9 fails.
     */
    private static boolean inRange(int value, int min, int max) {
        boolean result;
        if (value >= min && value < max) {
            result = true;
        } else {
            result = false;
        }
        return false | result;
    }

    private static short combineBytes(byte lo, byte hi) {
        // Little-endian: lo 0x34 and hi 0x12 give 0x1234; masking lo keeps a byte such as -1 from
        // sign-extending, so lo -1 with hi 0 gives 255.
        return (short) (lo & 0xFF | hi << 8 & 0xFF00);
    }

    public static void load(int saveSlot) {
        try {
            byte[] data = ByteStore.read(new StringBuffer().append("Tasks").append(0).toString());
            int offset = 0;
            // Layout: capacity state bytes, then one flag byte per task position followed by a
            // two-byte slot id when the flag is 1, then activeCount and each active entry.
            for (int i = 0; i < capacity; i++) {
                slotStates[i] = data[offset++];
            }

            for (int i = 0; i < tasks.length; i++) {
                byte flag = data[offset++];
                if (flag == 1) {
                    tasks[i] = new TaskEntry();
                    short slotId = combineBytes(data[offset++], data[offset++]);
                    // Only the slot id is stored, so each record is read again from /mission.dat.
                    tasks[i].load("/mission.dat", slotId);
                }
            }

            // The stored count must not exceed listSize, or the writes below go out of bounds.
            activeCount = data[offset++];
            for (int i = 0; i < activeCount; i++) {
                activeIndices[i] = combineBytes(data[offset++], data[offset++]);

                byte paramLen = data[offset++];
                // A length of 0 leaves activeParams[i] unchanged.
                if (paramLen > 0) {
                    activeParams[i] = new short[paramLen];
                    for (int j = 0; j < paramLen; j++) {
                        activeParams[i][j] = combineBytes(data[offset++], data[offset++]);
                    }
                }

            }
        } catch (Exception e) {
            // Any failure, including running past the end of data, is printed and leaves whatever
            // was read so far in place.
            e.printStackTrace();
        }
    }

    public static void save(int saveSlot) {
        // With 80 states, two task positions of which one is filled, and one active entry with two
        // counters: 80 + 1 + 3 + 1 + (2 + 1 + 4) = 92 bytes.
        int size = slotStates.length;
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i] == null) {
                size++;
            } else {
                size += 3;
            }
        }
        size++;
        for (int i = 0; i < activeCount; i++) {
            size += 2;
            if (activeParams[i] != null) {
                size++;
                for (int j = 0; j < activeParams[i].length; j++) {
                    size += 2;
                }
            } else {
                size++;
            }
        }

        byte[] data = new byte[size];
        int offset = 0;
        for (int i = 0; i < slotStates.length; i++) {
            data[offset++] = slotStates[i];
        }

        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i] == null) {
                data[offset++] = 0;
            } else {
                data[offset++] = 1;
                // Low byte first, matching combineBytes in load.
                data[offset++] = (byte) tasks[i].slot;
                data[offset++] = (byte) (tasks[i].slot >> 8);
            }
        }

        data[offset++] = activeCount;
        for (int i = 0; i < activeCount; i++) {
            data[offset++] = (byte) activeIndices[i];
            data[offset++] = (byte) (activeIndices[i] >> 8);
            if (activeParams[i] != null) {
                // The counter count is written as a single byte.
                data[offset++] = (byte) activeParams[i].length;
                for (int j = 0; j < activeParams[i].length; j++) {
                    data[offset++] = (byte) activeParams[i][j];
                    data[offset++] = (byte) (activeParams[i][j] >> 8);
                }
            } else {
                data[offset++] = 0;
            }

        }

        ByteStore.write(new StringBuffer().append("Tasks").append(0).toString(), data, size);
    }

    public static int getActiveCount() {
        return activeCount;
    }

    /**
     * Task entries are released, but the tasks array stays allocated; init must run again before
     * other calls because slotStates becomes null.
     */
    public static void reset() {
        if (slotStates != null) {
            slotStates = null;
        }
        if (activeIndices != null) {
            activeIndices = null;
        }
        if (activeParams != null) {
            for (int i = 0; i < activeParams.length; i++) {
                if (activeParams[i] != null)
                    activeParams[i] = null;
            }
            activeParams = null;
        }
        if (tasks != null) {
            for (int i = 0; i < tasks.length; i++) {
                if (tasks[i] != null) {
                    tasks[i].release();
                    tasks[i] = null;
                }
            }
        }
        capacity = 0;
        taskCount = 0;
        listSize = 0;
        activeCount = 0;
    }

    public static void init(int slotCount, int taskLimit, int activeLimit) {
        // The sizes are constants: 80 slot states, 2 task entries and 2 active positions.
        capacity = (short) 80;
        if (80 > 0) {
            slotStates = new byte[capacity];
        }
        taskCount = 2;
        if (2 > 0) {
            tasks = new TaskEntry[taskCount];
        }
        listSize = 2;
        if (2 > 0) {
            activeIndices = new short[listSize];
            activeParams = new short[listSize][];
            for (int i = 0; i < listSize; i++) {
                // Negative positions are skipped by findMatch and matchAndConsume.
                activeIndices[i] = -1;
            }

        }
    }

    // returns the new task index, the existing index for an already added slot, or -1 when full
    public static int addTask(String path, int slot) {
        // taskCount here means no free position has been found yet.
        int freeIndex = taskCount;
        int index = 0;
        boolean found = false;
        for (int i = 0; i < taskCount; i++) {
            if (tasks[i] != null && tasks[i].slot == slot) {
                // A found index is stored negated; the return below turns it back.
                index = -i;
                found = true;
                break;
            }
            // Keeps the lowest empty position: with tasks {A, null} and a new slot, freeIndex
            // becomes 1.
            if (tasks[i] == null && i < freeIndex) {
                freeIndex = i;
            }
        }
        if (!found) {
            if (freeIndex == taskCount) {
                System.out.println("error: -------------\u4efb\u52a1\u5bb9\u5668\u6ee1\u4e86---------");
                return -1;
            }
            index = freeIndex;
        }

        if (!found) {
            tasks[index] = new TaskEntry();
            try {
                // A failed load is only printed; the entry stays in tasks with whatever fields
                // were read.
                tasks[index].load(path, slot);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only state 0 moves to 1, so a slot that is already active, completed or removed
            // keeps its state.
            if (slotStates[slot] == 0) {
                slotStates[slot] = 1;
            }
            return index;
        }

        // Turns the negated position back, so a task found at position 0 returns 0.
        return -index;
    }

    public static String getName(int activeIndex) {
        return tasks[activeIndices[activeIndex]].name;
    }

    public static void releaseSlot(int slot, byte state) {
        // Returns the slot to state 0 so a later addTask can mark it added again.
        slotStates[slot] = 0;
    }

    public static void activate(int slot) {
        // Only added slots (state 1) can be activated, and only while a position is free.
        if (slotStates[slot] != 1) {
            return;
        }
        if (activeCount >= activeIndices.length) {
            return;
        }
        for (int i = 0; i < taskCount; i++) {
            if (tasks[i] != null && tasks[i].slot == slot) {
                activeIndices[activeCount] = (short) i;

                TaskEntry task = tasks[i];
                if (task.params != null) {
                    for (int j = 0; j < task.params.length; j++) {
                    }
                }
                break;
            }
        }
        if (tasks[activeIndices[activeCount]].type == 0 || tasks[activeIndices[activeCount]].type == 1) {
            // Copies the count half of each pair: params {7, 3, 9, 1} give counters {3, 1}.
            activeParams[activeCount] = new short[tasks[activeIndices[activeCount]].params.length / 2];
            for (int k = 1; k < tasks[activeIndices[activeCount]].params.length; k += 2) {
                activeParams[activeCount][k / 2] = tasks[activeIndices[activeCount]].params[k];
            }

        }
        // The slot becomes active and the new position is counted.
        slotStates[slot] = 2;
        activeCount++;
    }

    /**
     * Returns 0 if any completed task targets the triple, otherwise 1 if an active task does,
     * otherwise -1; a completed match returns at once, even after an active one has set result.
     */
    public static byte findMatch(int kind, int scene, int targetId) {
        byte result = -1;
        for (int i = 0; i < activeCount; i++) {
            short idx = activeIndices[i];
            if (idx >= 0) {
                if (slotStates[tasks[idx].slot] == 3) {
                    if (kind == tasks[idx].targetKind &&
                            scene == tasks[idx].targetScene &&
                            targetId == tasks[idx].targetId) {
                        return 0;
                    }
                    continue;
                }

                if (slotStates[tasks[idx].slot] == 2 &&
                        kind == tasks[idx].targetKind &&
                        scene == tasks[idx].targetScene &&
                        targetId == tasks[idx].targetId) {
                    result = 1;
                }
            }
        }

        return result;
    }

    /**
     * Returns the active position of the task it completes, or -1. Kinds 0 and 1 count down
     * counters, kind 2 compares id with targetId, and kind 3 needs id, subId and a point inside the
     * square.
     */
    private static int matchAndConsume(int kind, int id, int subId, int x, int y) {
        try {
            for (int i = 0; i < activeCount; i++) {
                short idx = activeIndices[i];
                if (idx >= 0 && slotStates[tasks[idx].slot] == 2) {
                    // True unless kind and type are both 0 or both 1, which sends counter tasks to
                    // the else branch.
                    if ((kind != 0 || tasks[idx].type != 0) &&
                            (kind != 1 || tasks[idx].type != 1)) {
                        if (kind == 2 && tasks[idx].type == 2) {
                            if (id == tasks[idx].targetId) {
                                complete(i);
                                return i;
                            }
                        } else if (kind == 3 && tasks[idx].type == 3 &&
                                id == tasks[idx].params[0] &&
                                subId == tasks[idx].params[1]) {
                            // params[4] is a half-size: centre (10, 20) with half-size 5 accepts x
                            // in [5, 15) and y in [15, 25).
                            int x1 = tasks[idx].params[2] - tasks[idx].params[4];
                            int x2 = tasks[idx].params[2] + tasks[idx].params[4];
                            int y1 = tasks[idx].params[3] - tasks[idx].params[4];
                            int y2 = tasks[idx].params[3] + tasks[idx].params[4];
                            if (inRange(x, x1, x2) && inRange(y, y1, y2)) {
                                complete(i);
                                return i;
                            }
                        }
                    } else {
                        if (tasks[idx].type == 0) {
                            for (int j = 0; j < activeParams[i].length; j++) {
                            }
                        }
                        if (tasks[idx].type == 1) {
                            for (int j = 0; j < activeParams[i].length; j++) {
                            }
                        }
                        // decrement the matching counter; complete when all counters reach zero
                        for (int j = 0; j < tasks[idx].params.length; j += 2) {
                            // Counters already at zero are skipped, so repeated ids never push a
                            // counter below zero.
                            if (id == tasks[idx].params[j] && activeParams[i][j / 2] > 0) {
                                activeParams[i][j / 2]--;
                                if (activeParams[i][j / 2] <= 0) {
                                    boolean done = true;
                                    for (int k = 0; k < activeParams[i].length; k++) {
                                        if (activeParams[i][k] > 0) {
                                            done = false;
                                            break;
                                        }
                                    }
                                    if (done) {
                                        complete(i);
                                        return i;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return -1;
        } catch (Exception e) {
            // Exceptions are printed and the method reports no match.
            e.printStackTrace();
        }
        return -1;
    }

    public static int matchRegion(int id, int subId, int x, int y) {
        return matchAndConsume(3, id, subId, x, y);
    }

    public static int matchTalk(int id) {
        return matchAndConsume(2, id, 0, 0, 0);
    }

    public static int matchCollect(int id) {
        return matchAndConsume(1, id, 0, 0, 0);
    }

    public static int matchKill(int id) {
        return matchAndConsume(0, id, 0, 0, 0);
    }

    private static void complete(int activeIndex) {
        // Marks the slot completed; the task stays in the active list until remove.
        slotStates[tasks[activeIndices[activeIndex]].slot] = 3;
    }

    public static int getSlotId(int activeIndex) {
        return tasks[activeIndices[activeIndex]].slot;
    }

    public static String getFinishName(int activeIndex) {
        if (tasks[activeIndices[activeIndex]].name == null) {
            return null;
        }
        // For name "t1" this gives "t1_finish".
        return new StringBuffer().append(tasks[activeIndices[activeIndex]].name).append("_finish").toString();
    }

    public static void remove(int activeIndex) {
        // Only completed tasks can be removed.
        if (slotStates[tasks[activeIndices[activeIndex]].slot] != 3) {
            return;
        }
        // State 4 is not reset by addTask, so a removed slot cannot be activated again unless
        // releaseSlot clears it.
        slotStates[tasks[activeIndices[activeIndex]].slot] = 4;
        tasks[activeIndices[activeIndex]].release();
        tasks[activeIndices[activeIndex]] = null;
        activeIndices[activeIndex] = -1;
        if (activeParams[activeIndex] != null) {
            activeParams[activeIndex] = null;
        }
        activeCount--;
        // Shifts later entries down: active {A, B} with position 0 removed leaves {B, -1} and
        // activeCount 1.
        for (int i = activeIndex; i < activeCount; i++) {
            activeIndices[i] = activeIndices[i + 1];
            activeParams[i] = activeParams[i + 1];
            activeIndices[i + 1] = -1;
            if (activeParams[i + 1] != null) {
                activeParams[i + 1] = null;
            }
        }
    }
}
