/*
 * Buffers GssStateCommand objects under a lock on the list itself. Producers add commands, and a
 * consumer drains the whole batch at once through getCommandQueue, which returns a copy and
 * empties the queue in one locked step.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.util.ArrayList;
import java.util.List;

public class TelestrationQueue {
    private final List<GssStateCommand> mCommands = new ArrayList<>();

    public int getCommandQueueSize() {
        synchronized (mCommands) {
            return mCommands.size();
        }
    }

    /**
     * Copy and clear happen under the same lock, so no command added concurrently is lost or
     * returned twice.
     */
    public List<GssStateCommand> getCommandQueue() {
        synchronized (mCommands) {
            List<GssStateCommand> stateCommandList = new ArrayList<>(mCommands);
            mCommands.clear();

            return stateCommandList;
        }
    }

    /**
     * ADD always appends. REPLACE and APPEND search for the first queued command with equal path
     * and state operation: REPLACE copies the new parameters onto it, and APPEND discards the new
     * command. When no match is found, both append.
     */
    public void addToQueue(GssStateCommand stateCommand, OperationType operationType) {
        synchronized (mCommands) {
            if(operationType == OperationType.REPLACE || operationType == OperationType.APPEND) {
                for (GssStateCommand cmd : mCommands) {
                    if (cmd.getPath().equals(stateCommand.getPath()) && cmd.getStateOperation().equals(stateCommand.getStateOperation())) {
                        if(operationType == OperationType.REPLACE) {
                            cmd.setParameters(stateCommand.getParameters());
                        }
                        return;
                    }
                }
            }
            mCommands.add(stateCommand);
        }
    }

    public void clear() {
        synchronized (mCommands) {
            mCommands.clear();
        }
    }

    public enum OperationType {
        ADD, REPLACE, APPEND
    }
}
