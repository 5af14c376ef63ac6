// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.run;

/** Per-dataset progress of a CORE run. */
public interface ProgressListener {

	void onDatasetsDiscovered(int aTotal);

	void onDatasetCompleted(int aProcessed, int aTotal, String aDomain, int aFindings);
}
