/*
 * An immutable value that HttpThreadHelper fills from each Cmd and Status pair of a settings
 * reply; name and arraysR stay null and 0 for commands outside its table.
 */
package com.welnorel.wearcam.wasp.models;

/**
 * A NovaTek setting as read by command 3014: the command, its current option index, and the
 * setting's name and label array for the ones the screens show.
 */
public class CmdModel {
	private int cmd;
	private int status;
	private String name;
	private int arraysR;

	public CmdModel(int cmd, int status, String name, int arraysR) {
		this.cmd = cmd;
		this.status = status;
		this.name = name;
		this.arraysR = arraysR;
	}

	public int getCmd() {
		return cmd;
	}

	public int getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public int getArraysR() {
		return arraysR;
	}
}
