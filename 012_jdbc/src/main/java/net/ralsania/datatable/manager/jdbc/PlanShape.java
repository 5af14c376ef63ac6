package net.ralsania.datatable.manager.jdbc;

/**
 * The shape of a query plan.
 *
 * @param sorts Whether the plan sorts.
 * @param scansAll Whether the plan scans rather than seeking.
 */
record PlanShape(boolean sorts, boolean scansAll)
{
    /**
     * True when this shape does no kind of work that the given one does not also do.
     *
     * @param aPage The shape to compare with.
     * @return Whether this shape is no worse than the given one.
     */
    boolean noWorseThan(final PlanShape aPage)
    {
        // With this shape sorts=true, scansAll=false: against {true, true} it is no worse; against
        // {false, true} it is worse, since only this one sorts.
        return (!sorts || aPage.sorts()) && (!scansAll || aPage.scansAll());
    }
}
