/*
 * Resolves the plant code from system property server.plant, caches it in a static field and
 * publishes it to the context as "plantCode". When the property is missing or blank, it logs
 * errors and falls back to "2000".
 */
package com.zentalin.glue.mes.activity;

import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

public class PlantCode extends PosActivity {

	private static String plantCode;

	public String runActivity(PosContext ctx) {
		plantCode = getPlantCode();
		ctx.put("plantCode", plantCode);

		return "success";
	}

	public static String getPlantCode() {
		// Only the first call reads the property, so a change made after that is not seen.
		if (plantCode == null) {
			String _plantCode = System.getProperty("server.plant");
			PosLog logger = PosLogFactory.getLogger("ActivityUtil");

			// Whitespace-only values count as unset because of the trim.
			if ((_plantCode != null) && (_plantCode.trim().length() != 0)) {
				logger.logInfo("PlantCode값을 [" + _plantCode + "]으로 세팅함");
			} else {
				logger.logError("server.plant가 세팅되어 있지 않습니다. Java Option [-Dserver.plant]를 확인하시기 바랍니다. ");
				logger.logError("Default값 부산 2000으로 세팅함");
				_plantCode = "2000";
			}

			plantCode = _plantCode;
		}

		return plantCode;
	}
}
