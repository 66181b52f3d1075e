package in.co.torlevia.distributed;

import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * One slot per concurrent run, where true means free. A single-permit fair semaphore serialises
 * marking and freeing.
 */
public class CapacityTracker {

	private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.CapacityTracker");
	
	private volatile boolean[] freeOnes;
	private Semaphore freeOnesLock = new Semaphore(1, true);

	public CapacityTracker(int capacity) {
		freeOnes = new boolean[capacity];
		for (int i = 0; i < capacity; i++) {
			freeOnes[i] = true;
		}
	}

	/**
	 * A slot dropped by a shrinking updateCapacity is gone, so releasing it changes nothing.
	 */
	public void release(int index) {
		try {
			freeOnesLock.acquire();
			if (index < freeOnes.length) freeOnes[index] = true;
			freeOnesLock.release();
		} catch(InterruptedException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	public boolean isAvailable() {
		int findAvailable = findAvailable(false,false);
		logger.info("findAvailable = "+findAvailable);
		return findAvailable != -1;
	}

	public int acquire() {
		return acquire(false);
	}
	
	/**
	 * When restricted, only slot 0 can be handed out. The call returns -1 while slot 0 is busy,
	 * even if other slots are free.
	 */
	public int acquire(boolean shouldRestrictZeroThreadOnwards) {
		return findAvailable(true,shouldRestrictZeroThreadOnwards);
	}
	
	public void releaseAll() {
		try {
			freeOnesLock.acquire();
			for (int i = 0; i < freeOnes.length; i++) {
				freeOnes[i] = true;
			}
			freeOnesLock.release();
		} catch(InterruptedException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	private int findAvailable(boolean markUsed,boolean shouldRestrictZeroThreadOnwards) {
		int index = -1;
		try {
			freeOnesLock.acquire();
			// Read under the semaphore, which updateCapacity also takes to swap the array.
			boolean[] arr = freeOnes;
			for (int i = 0; i < arr.length; i++) {
				if (arr[i] == true) {
					if(markUsed) {
						if(shouldRestrictZeroThreadOnwards) {
							if(i==0) {
								freeOnes[i] = false; // restrict. break after assigning false to free ones
							}
							else // no more availability. DO NOT break
								continue;
						}
						else {
							freeOnes[i] = false;
						}
					}
					index = i;
					break;
				}
			}
			freeOnesLock.release();
		} catch(InterruptedException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return index;	
	}

	/**
	 * Existing slots keep their state and added slots start free. Shrinking drops the highest
	 * slots. The semaphore is taken, so no slot is marked or freed in the old array meanwhile.
	 */
	public void updateCapacity(int capacity) {
		try {
			freeOnesLock.acquire();
			boolean[] freeOnesTmp = new boolean[capacity];
			for (int i = 0; i < freeOnesTmp.length; i++) {
				if (i < freeOnes.length) {
					freeOnesTmp[i] = freeOnes[i];
				} else {
					freeOnesTmp[i] = true;
				}
			}
			freeOnes = freeOnesTmp;
			freeOnesLock.release();
		} catch(InterruptedException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}
	
}
