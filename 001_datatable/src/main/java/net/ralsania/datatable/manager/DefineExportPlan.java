package net.ralsania.datatable.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * A per-dataset plan for write-back from a Define.xml: which datasets may be exported and
 * which export properties to use for each of them.
 */
public record DefineExportPlan(boolean applicable,
		Map<String, Map<String, String>> propertiesByDataset)
{
	public DefineExportPlan
	{
		// Both levels are copied into immutable maps, so later changes to the caller's maps do not
		// affect the plan. Map.copyOf rejects null keys and values.
		Map<String, Map<String, String>> copy = new HashMap<>();
		propertiesByDataset.forEach((k, v) -> copy.put(k, Map.copyOf(v)));
		propertiesByDataset = Map.copyOf(copy);
	}

	/** The export properties to use for {@code aDatasetName}; empty means plain defaults. */
	public Map<String, String> exportPropertiesFor(String aDatasetName)
	{
		// A dataset that is absent from the plan gets an empty map, never null.
		return propertiesByDataset.getOrDefault(aDatasetName, Map.of());
	}

	/** The plan for managers that don't support Define.xml write-back export. */
	public static DefineExportPlan notApplicable()
	{
		return new DefineExportPlan(false, Map.of());
	}
}
