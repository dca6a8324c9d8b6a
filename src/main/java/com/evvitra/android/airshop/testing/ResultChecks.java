/*
 * Walks every solution in a Result and, for each pair of consecutive segments within a slice,
 * compares the connection duration stored on the earlier segment with the gap from its last leg's
 * arrival to the next segment's first leg's departure. Mismatches are logged as warnings under the
 * tag "ASSERT"; nothing is returned or thrown.
 */
package com.evvitra.android.airshop.testing;

import android.util.Log;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.collect.Iterables;

public class ResultChecks {

    // Logs a warning for each connection whose stated duration differs from the
    // gap between the arrival and departure of the adjacent legs.
    public static final void checkConnectionTimes(Result result) {
        if (0 != result.getNumSolutions()) {
            for (ResultPb.Solution solution : result.getSolutionList()) {
                for (ResultPb.Slice slice : ResultProtoUtils.slices(result, solution)) {
                    Iterable<ResultPb.Segment> segments = ResultProtoUtils.segments(result, slice);
                    int count = Iterables.size(segments);
                    // Stops one short of the end because each connection links segment i to i + 1;
                    // three segments yield two checks, one segment yields none.
                    for (int i = 0; i < count - 1; ++i) {

                        ResultPb.Segment one = Iterables.get(segments, i);
                        ResultPb.Connection cxn = one.getConnection();
                        ResultPb.Leg from = Iterables.getLast(ResultProtoUtils.legs(result, one));

                        ResultPb.Segment two = Iterables.get(segments, i + 1);
                        ResultPb.Leg to = Iterables.get(ResultProtoUtils.legs(result, two), 0);

                        long arrival = from.getArrival().getTimestamp();
                        long departure = to.getDeparture().getTimestamp();
                        // The timestamps are divided by 60000 to whole minutes: a gap of 5,400,000
                        // gives 90.
                        int connectionDurationMinutes = (int)(departure - arrival) / 60000;

                        if (cxn.getDuration() != connectionDurationMinutes) {
                            // The message carries unique ids and hashes of both segments and both
                            // legs so the mismatching pair can be traced.
                            Log.w("ASSERT", String.format(
                                    "CXN MISMATCH: cxn: %4d actual: %4d solution_id: %s SU: %12d SH: %s LU: %12d LH: %s -> SU: %12d SH: %s LU: %12d LH: %s",
                                    cxn.getDuration(), connectionDurationMinutes,
                                    solution.getId(),
                                    one.getUniqueId(), one.getHash(),
                                    from.getUniqueId(), from.getHash(),
                                    two.getUniqueId(), two.getHash(),
                                    to.getUniqueId(), to.getHash()));
                        }
                    }
                }
            }
        }
    }
}
