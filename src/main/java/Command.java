/*
 * Pooled command tree that plays out battle actions. Each command has a kind; run() starts it
 * through the kind's START handler in Game on its first tick and then calls the kind's UPDATE
 * handler once per tick, followed by its children. A handler finishes a command by setting
 * status 3. Commands created dormant (setKind(kind, 1)) wait until wake() wakes them.
 * Top-level commands can be chained through next; a chain runs one command at a time.
 */
public class Command {

    // Set true by the caller before run(); run() clears it while anything is unfinished.
    static boolean done;
    // Battle phase restored once the queued command has finished.
    static int returnPhase;

    // Free commands, chained through next.
    private static Command pool;

    int kind;
    // Dormant: skipped by run() until wake().
    boolean wait;
    int actor;
    int mode;
    int arg;
    int scriptId;
    int[] targets = new int[8];
    int count;
    Command[] children = new Command[8];
    int childCount;
    // 0 new, 1 running, 3 done.
    int status;
    int phase;
    // Ticks since the start handler ran.
    int timer;
    int position;
    int[] data;
    Command next;

    /**
     * Fills the pool. Later requests beyond it simply allocate.
     */
    static void initPool() {
        pool = null;
        for (int i = 0; i < 32; i++) {
            new Command().release();
        }
    }

    /**
     * Returns a cleared command of kind 0.
     */
    static Command obtain() {
        Command command = pool;
        if (command == null) {
            return new Command();
        }
        pool = command.next;
        command.next = null;
        return command;
    }

    /**
     * Returns this command, its children and the commands chained after it to the pool.
     */
    void release() {
        for (int i = 0; i < childCount; i++) {
            children[i].release();
            children[i] = null;
        }
        if (next != null) {
            next.release();
        }
        kind = actor = mode = arg = scriptId = count = childCount = status = phase = timer = position = 0;
        wait = false;
        data = null;
        for (int i = 0; i < targets.length; i++) {
            targets[i] = 0;
        }
        next = pool;
        pool = this;
    }

    /**
     * Sets the handler kind; a wait of 1 creates the command dormant. Targets are kept.
     */
    void setKind(int kind, int wait) {
        this.kind = kind;
        this.wait = wait != 0;
        status = 0;
        phase = 0;
        timer = 0;
    }

    void init(int actor, int mode, int arg, int target, int count) {
        this.actor = actor;
        this.mode = mode;
        this.arg = arg;
        targets[0] = target;
        this.count = count;
    }

    void addTarget(int target) {
        targets[count++] = target;
    }

    void addCommand(Command child) {
        children[childCount++] = child;
    }

    // Gives the command its own zeroed result slots.
    void clearData() {
        if (data == null) {
            data = new int[60];
        } else {
            for (int i = 0; i < 60; i++) {
                data[i] = 0;
            }
        }
    }

    Command getTail() {
        Command command = this;
        while (command.next != null) {
            command = command.next;
        }
        return command;
    }

    void append(Command command) {
        getTail().next = command;
    }

    /**
     * Wakes a dormant or finished command so that it starts again on its next run.
     */
    void wake() {
        wait = false;
        status = 0;
        timer = 0;
    }

    /**
     * True once every child is done.
     */
    boolean isFinished() {
        for (int i = 0; i < childCount; i++) {
            if (children[i].status != 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * One tick. A finished command passes the tick on to the next one in its chain.
     */
    void run() {
        if (status == 3) {
            if (next != null) {
                next.run();
            }
            return;
        }
        done = false;
        if (wait) {
            return;
        }
        if (status == 0) {
            // Running before the start handler, so a handler can finish the command at once.
            status = 1;
            timer = 0;
            start();
        } else {
            update();
            timer++;
        }
        for (int i = 0; i < childCount; i++) {
            children[i].run();
        }
    }

    private void start() {
        switch (kind) {
            case 0: Game.handleSpawnCommand(this); break;
            case 1: Game.queueAttackEvents(this); break;
            case 2: Game.queueSplitEvents(this); break;
            case 3: Game.setUnitAction(this); break;
            case 4: Game.updateUnitStance(this); break;
            case 5: Game.queueDamageEvents(this); break;
            case 6: Game.queueDrawEvents(this); break;
            case 7: Game.setUnitsAction(this); break;
            case 8: Game.updateUnitTurn(this); break;
            case 9: Game.handleRecoil(this); break;
            case 10: Game.handleHeal(this); break;
            case 11: Game.setupMenu(this); break;
            case 12: Game.resetPanel(); break;
            case 13: Game.handleMenu(this); break;
            case 14: Game.handleResetUnits(this); break;
            case 15: Game.resetArgIndex(this); break;
            case 16: Game.playCommandMusic(this); break;
            default: status = 3; break;
        }
    }

    private void update() {
        switch (kind) {
            case 0:
            case 1: Game.checkEventDone(this); break;
            case 2: Game.runEventScript(this); break;
            case 3:
            case 4:
            case 9: Game.checkUnitsIdle(this); break;
            case 5: Game.updateAttackEvent(this); break;
            case 6:
            case 8: Game.finishEvent(this); break;
            case 7: Game.checkAllIdle(this); break;
            case 10: Game.updateWaitEvent(this); break;
            case 11: Game.handleMenuInput(this); break;
            case 12: Game.slidePanel(this); break;
            case 13: Game.startSecondChild(this); break;
            case 14: Game.waitUnitsReady(this); break;
            case 15: Game.showMessages(this); break;
            case 16: Game.waitCommand(this); break;
            default: status = 3; break;
        }
    }
}
