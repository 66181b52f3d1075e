package in.co.torlevia.distributed;

/**
 * The common type of the items of a run (a script of a suite, the noise of a load run).
 */
public abstract class InfoBase {
}
