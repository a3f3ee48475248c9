package com.calvodex.eum.agent.reports.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.reports.models.DCCountReportFileContent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Results that finish together: each is saved from its own thread at the same moment, and every
 * one of them is in the reports drained afterwards.
 */
@Timeout(60)
class PollerReportStorageUtilTest {

	@Test
	void reportsSavedAtTheSameMomentAreAllKept() throws Exception {
		int threads = 8, rounds = 200;
		for (int round = 0; round < rounds; round++) {
			String id = "race" + round;
			CyclicBarrier barrier = new CyclicBarrier(threads);
			List<Thread> savers = new ArrayList<>();
			for (int t = 0; t < threads; t++) {
				Thread saver = new Thread(() -> {
					try {
						barrier.await();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					PollerReportStorageUtil.saveImmediateReport(id, "<DC mid=\"" + id + "\"/>");
				});
				saver.start();
				savers.add(saver);
			}
			for (Thread saver : savers) {
				saver.join();
			}
		}
		int dcs = PollerReportStorageUtil.getAndRemoveImmediateReports().stream().mapToInt(r -> r.getDcCount()).sum();
		assertEquals(threads * rounds, dcs);
	}

	// a result bigger than the report size limit (150000 bytes) is sent alone, with no empty report before it
	@Test
	void aResultOverTheSizeLimitGivesNoEmptyReport() {
		PollerReportStorageUtil.getAndRemoveImmediateReports();
		PollerReportStorageUtil.getAndRemoveGeneralReports();
		String big = "<DC mid=\"big\" data=\"" + "x".repeat(200000) + "\"/>";
		PollerReportStorageUtil.saveImmediateReport("big", big);
		PollerReportStorageUtil.saveGeneralReport("big", big);
		List<DCCountReportFileContent> reports = PollerReportStorageUtil.getAndRemoveImmediateReports();
		reports.addAll(PollerReportStorageUtil.getAndRemoveGeneralReports());
		assertEquals(List.of(1, 1), reports.stream().map(r -> r.getDcCount()).collect(Collectors.toList()));
	}
}
