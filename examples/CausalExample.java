/*
 * Reads one CSV into a DataFrame and runs two discovery methods over it: PCMCI for lagged links
 * and DirectLiNGAM for a causal order and links. The DirectLiNGAM graph is then passed to
 * CausalInference, so calculateCausalLinks must run before getGraph is read. PCMCI links are
 * thinned with retainTopValuedLinks before printing, which keeps one link per parent-child pair.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import zml.lib.causalai.conditionalindependence.PartialCorrelation;
import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.discovery.directlingam.DirectLiNGAM;
import zml.lib.causalai.discovery.pcmci.PCMCI;
import zml.lib.causalai.discovery.pcmci.PCMCIParameters;
import zml.lib.causalai.inference.CausalEstimatorMethods;
import zml.lib.causalai.inference.CausalInference;
import zml.lib.tuples.Pair;

/**
 * Loads a CSV of sensor readings (timestamp column first), finds lagged links with PCMCI and
 * contemporaneous ones with DirectLiNGAM, and estimates the effect of load on cpu on the
 * DirectLiNGAM graph.
 */
public class CausalExample {

	public static void main(String[] args) throws Exception {
		// The first argument, if given, is the CSV path. The null and true arguments match the
		// call that DataFrameTest uses to load a CSV with a header and a leading timestamp column.
		DataFrame dataFrame = DataFrame.of(new File(args.length > 0 ? args[0] : "examples/sensors.csv"), null, true);

		PCMCI pcmci = new PCMCI(dataFrame, new PartialCorrelation())
				.runPCMCI(new PCMCIParameters().setMaxLag(2).setAlpha(0.01));
		System.out.println("PCMCI links:");
		pcmci.retainTopValuedLinks().getLinks().forEach(link -> System.out.println("  " + link));

		DirectLiNGAM lingam = new DirectLiNGAM(dataFrame, false, true).calculateCausalLinks(-1);
		System.out.print("DirectLiNGAM causal order:");
		// getCausalOrder gives column indices, so each one is turned back into its column name for
		// printing.
		for (int variable : lingam.getCausalOrder()) {
			System.out.print(" " + dataFrame.getVariableName(variable));
		}
		System.out.println();
		lingam.getLinks().forEach(link -> System.out.println("  " + link));

		// "load" and "cpu" must be column names of the CSV, both taken at lag 0.
		CausalInference inference = new CausalInference(dataFrame, lingam.getGraph(), "load", 0, "cpu", 0)
				.estimateEffect(new CausalEstimatorMethods[] { CausalEstimatorMethods.BACKDOOR_LINEAR_REGRESSION });
		for (Map.Entry<int[], Pair<HashMap<String, HashMap<String, Double>>, HashMap<String, String>>> result
				: inference.getResult().entrySet()) {
			System.out.println("Effect of load on cpu: " + result.getValue().getValue0() + " errors: "
					+ result.getValue().getValue1());
		}
	}
}
