/*
 * Turns each registered route into a ROUTE entry point on the symbol enclosing its path and line,
 * skipping routes that no symbol encloses.
 */
package app.reach

import com.altatix.reachability.EntryKind
import com.altatix.reachability.EntryPoint

/** The function enclosing a route registration handles that route. */
internal class RouteEntries : EntryStrategy {
    override fun collectEntryPoints(input: ReachabilityInput): List<EntryPoint> =
        input.routes.mapNotNull { route ->
            val symbol = input.graph.enclosingIndex(route.path, route.line)
            // A negative index means nothing encloses the registration, so that route yields no
            // entry point.
            if (symbol < 0) null else EntryPoint(input.graph.rows[symbol].id, EntryKind.ROUTE, "handles ${route.label}")
        }
}
