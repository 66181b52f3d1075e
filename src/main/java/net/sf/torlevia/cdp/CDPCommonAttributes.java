package net.sf.torlevia.cdp;

/**
 * One DevTools command that CDPExecutor has sent: open until the reply with its id arrives, which
 * the websocket thread then stores as the result.
 */
public class CDPCommonAttributes {
	private final int id;
	private volatile boolean open = true;
	private volatile String result;

	public CDPCommonAttributes(int id) {
		this.id = id;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
