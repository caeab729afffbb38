/*
 * Computes how many test cases to run in each input partition in the next iteration. main reads
 * the partition count and seven space-separated per-partition vectors from the command line into
 * static arrays. getTestCasePerPartitionSingleCall then chains three steps: a balance factor from
 * the change in failure rate, sampling probabilities that blend profile-weighted failure rate with
 * similarity, and a total test-case count split across partitions by systematic sampling. It
 * prints the counts, probabilities and factors as one comma-separated line. numberOfPartitions and
 * the hyperparameters must be set first, as main does, because every method sizes its arrays from
 * numberOfPartitions.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import org.apache.commons.math3.distribution.NormalDistribution;

public class TCNumber_generator {

    /**
     * Tail probability for the one-sided normal percentile in importanceSampling; 0.01 gives z of
     * about 2.326.
     */
    private static double significance;
	/**
	 * Enters the test-case total as a divisor of 2*desiredError, so 0.1 scales the percentile term
	 * by 5.
	 */
	private static double desiredError;
	/**
	 * Weight kept on the previous sampling probability; the new evidence gets 1 minus this.
	 */
	private static double learningFactor;
	/**
	 * Multiplies the previous balance factor when a partition's failure rate was zero in both
	 * iterations, halving it each such time at 0.5.
	 */
	private static double discountFactor;
	private static int numberOfPartitions;
	
	private static double[] failureRates;
	private static double[] previousFailureRate;
	private static double[] similarities;
	private static double[] previousSimilarityFailureRateBalanceFactors; 
	private static double[] profileProbabilities;
	private static double[] previousISProbabilities;
	private static int[] previousTestCasePerPartition;
	
	
	public static void main(String[] args) throws IOException, InterruptedException
	{	
		//Hyperparameters
		significance = 0.01; 	//99% of the confidence interval
		desiredError = 0.1;
		learningFactor = 0.5;
		discountFactor = 0.5;
		
		numberOfPartitions = Integer.parseInt(args[0]);
		failureRates = new double[numberOfPartitions];
		previousFailureRate = new double[numberOfPartitions];
		similarities = new double[numberOfPartitions];
		previousSimilarityFailureRateBalanceFactors = new double[numberOfPartitions]; //Ri-1
		profileProbabilities = new double[numberOfPartitions];
		previousISProbabilities = new double[numberOfPartitions];   //Pri-1
		
		previousTestCasePerPartition = new int[numberOfPartitions]; //Ni-1
		
		// Each list must hold at least numberOfPartitions space-separated tokens; fewer throws
		// NoSuchElementException, and extra tokens are ignored.
		StringTokenizer stFailureRate = new StringTokenizer(args[1]);
		StringTokenizer stPreviousFailureRate = new StringTokenizer(args[2]);
		StringTokenizer stSimilarities = new StringTokenizer(args[3]);
		StringTokenizer stPreviousSimilarityFailureRateBalanceFactors = new StringTokenizer(args[4]);
		StringTokenizer stProfileProbabilities = new StringTokenizer(args[5]);
		StringTokenizer stPreviousISProbabilities = new StringTokenizer(args[6]);
		StringTokenizer stPreviousTestCasePerPartition = new StringTokenizer(args[7]);
		
		for (int i=0; i<numberOfPartitions; i++)
		{
			failureRates[i] = Double.parseDouble(stFailureRate.nextToken(" "));
			previousFailureRate[i] = Double.parseDouble(stPreviousFailureRate.nextToken(" "));
			similarities[i] = Double.parseDouble(stSimilarities.nextToken(" "));
			previousSimilarityFailureRateBalanceFactors[i] = Double.parseDouble(stPreviousSimilarityFailureRateBalanceFactors.nextToken(" "));
			profileProbabilities[i] = Double.parseDouble(stProfileProbabilities.nextToken(" "));
			previousISProbabilities[i] = Double.parseDouble(stPreviousISProbabilities.nextToken(" "));
			previousTestCasePerPartition[i] = Integer.parseInt(stPreviousTestCasePerPartition.nextToken(" "));
		}
		
		getTestCasePerPartitionSingleCall(failureRates,previousFailureRate,similarities,previousSimilarityFailureRateBalanceFactors,profileProbabilities,previousISProbabilities,previousTestCasePerPartition);
	} //end_main
	
	
	/*****************/
	/* GET FUNCTIONS */
	/*****************/
	public static double[] getSimilarityFailureRateBalanceFactors(double[] failureRates, double[] previousFailureRate, double[] previousSimilarityFailureRateBalanceFactors)
	{
		double SimilarityFailureRateBalanceFactors[] = new double[numberOfPartitions]; //SimilarityFailureRateBalanceFactors = Ri
		
		for (int i=0; i<numberOfPartitions; i++)
		{
			if (previousFailureRate[i] == 0)
			{	
				if (failureRates[i] == 0)
				{
					// A partition that stays failure-free drifts toward similarity, since the
					// factor decays toward 0.
					SimilarityFailureRateBalanceFactors[i] = previousSimilarityFailureRateBalanceFactors[i]*discountFactor;
				} else {
					// A first failure after a zero rate switches the partition fully to
					// failure-rate weighting.
					SimilarityFailureRateBalanceFactors[i] = 1;
				}
				
			} else {
				// Scales the old factor by the rate ratio: 0.2 falling to 0.1 with 0.8 gives 0.4,
				// and 0.1 rising to 0.3 with 0.6 gives 1.8.
				SimilarityFailureRateBalanceFactors[i] =  (failureRates[i]/previousFailureRate[i])*previousSimilarityFailureRateBalanceFactors[i];
			} //end_else
			
			// Clamps to [0, 1] so the factor stays a valid blend weight in getISProbabilities.
			if (SimilarityFailureRateBalanceFactors[i] > 1) SimilarityFailureRateBalanceFactors[i] = 1; 
			if (SimilarityFailureRateBalanceFactors[i] < 0) SimilarityFailureRateBalanceFactors[i] = 0;
		} //end_for
		
		return SimilarityFailureRateBalanceFactors;
	}

	public static double[] getISProbabilities(double[] similarities, double[] failureRates, double[] profileProbability, double[] SimilarityFailureRateBalanceFactors, double[] previousISProbabilities)
	{
		double[] weightedFailureRate = new double[numberOfPartitions];
		double[] ISprobabilities = new double[numberOfPartitions];  //ISprobabilities = Pri
		double sumUnrelContribution = 0;
		
		for (int r=0; r<numberOfPartitions; r++)
		{
			weightedFailureRate[r]= 0;
			ISprobabilities[r]=0;
		} //end_for r
		
		for (int i=0; i<numberOfPartitions; i++)
		{
			// Failure rate weighted by the operational profile; the sum is used below to turn
			// these into shares.
			weightedFailureRate[i] = failureRates[i]*profileProbability[i];
			sumUnrelContribution+=weightedFailureRate[i];
		} //end_for
		
		double sumProb = 0;
		for (int i=0; i<numberOfPartitions; i++)
		{
			
			if (sumUnrelContribution == 0)
			{
				// With no weighted failures at all, every share is 0 rather than dividing by zero.
				weightedFailureRate[i] = 0;
			} else {
				weightedFailureRate[i] /= sumUnrelContribution;
			} //end_if
			 
			// Blends the old probability with new evidence: previous 0.4, share 0.6, factor 0.5
			// and similarity 0.2 give 0.5*0.4 + 0.5*(0.3 + 0.1) = 0.4.
			ISprobabilities[i] = learningFactor*previousISProbabilities[i] + (1-learningFactor)*(weightedFailureRate[i]*SimilarityFailureRateBalanceFactors[i] + similarities[i]*(1-SimilarityFailureRateBalanceFactors[i]));
			
			//Floor each probability at 0.1 before normalisation
			if (ISprobabilities[i] <= 0.1)
			{
				ISprobabilities[i] = 0.1;
			} //end_if
			
			sumProb += ISprobabilities[i];
		} //end_for
		
		// Normalising after the floor can push entries below 0.1: floored values 0.1, 0.9, 0.9 sum
		// to 1.9, so the first becomes about 0.053.
		for (int i=0; i<numberOfPartitions; i++)
		{
			ISprobabilities[i] /= sumProb;
		}
		
		return ISprobabilities;
	}

	public static int[] getTestCasePerPartition(double[] ISprobabilities, int[] previousTestCasePerPartition)
	{
		int[] TestCasePerPartition = new int[numberOfPartitions]; 		//Ni+1
		
        // Counts partitions that received test cases last time; indexOfSingleNZP ends on the last
        // such index.
        int NonZeroPartitions = 0;
        int indexOfSingleNZP = 0;
		for (int i=0; i<numberOfPartitions; i++)
		{
			TestCasePerPartition[i] = 0;
			if (previousTestCasePerPartition[i] != 0) {
				NonZeroPartitions++;
                indexOfSingleNZP = i;
            }
		} //end_for
		
		Double[] TCPerPartitionNextIter = new Double[numberOfPartitions];
		
		// Fills TCPerPartitionNextIter with per-partition counts and returns the total to
		// distribute.
		int numberOfTestCasesNextIteration = importanceSampling(TCPerPartitionNextIter,ISprobabilities,NonZeroPartitions);
        
		if(NonZeroPartitions == 1){
			TestCasePerPartition[indexOfSingleNZP] = numberOfTestCasesNextIteration;
		}

		int sumTC_overPartitions = 0;
		for(int i=0; i<numberOfPartitions; i++){
			// Floors the sampled counts; with one nonzero partition these are all 0.0, so the
			// whole total goes through the remainder loop below.
			TestCasePerPartition[i] = (int) Math.floor(TCPerPartitionNextIter[i]);
			sumTC_overPartitions+=TestCasePerPartition[i];
		}

		// distribute the remaining test cases
		if(numberOfTestCasesNextIteration-sumTC_overPartitions > 0){
			// The shortfall goes entirely to the single nonzero partition, or otherwise one case
			// each from index 0 upward.
			for(int i=0; i<numberOfTestCasesNextIteration-sumTC_overPartitions; i++){
			    if(NonZeroPartitions == 1){
					TestCasePerPartition[indexOfSingleNZP]++;
				}else{
					TestCasePerPartition[i%numberOfPartitions]++; //0%5=0, 1%5=1 [2%5=2,3%5=3] [5%5=0, 6%5=1]
				}
			}
		}
		return TestCasePerPartition;
	}

	/**
	 * Derives a total from a chi-square quantile in Wilson–Hilferty form with NonZeroPartitions-1
	 * degrees of freedom, divided by 2*desiredError. It splits that total over partitions by
	 * systematic sampling over the probabilities sorted in descending order, then restores the
	 * original order.
	 */
	private static int importanceSampling(Double[] TCPerPartitionNextIter, double[] probabilities, int NonZeroPartitions) {
		
		//Importance Sampling Procedure
		ArrayList<Double> prob = new ArrayList<Double>();
		for(int i=0; i<probabilities.length; i++){
			prob.add(probabilities[i]);
		}
		// Copy kept in the original order so the sorted counts can be mapped back.
		ArrayList<Double> probVectorToStoreIndexes = new ArrayList<Double>(prob);
		
		Collections.sort(prob);
		Collections.reverse(prob); // Para ficar por ordem descendente
		
		double b[] = new double[numberOfPartitions];
		double NT[] = new double[numberOfPartitions]; // TestCaseNumberNextIteration - NT
		
		
		b[0] = prob.get(0);
		
		for(int i=0; i<numberOfPartitions; i++){
			NT[i] = 0;
		} //end_for
		
		// b holds cumulative sorted probabilities, so the last bound is about 1.
		for(int i=1; i<numberOfPartitions; i++){
			b[i] = b[i-1] + prob.get(i);
		}
		
		
		NormalDistribution nd = new NormalDistribution();  //mean=0.0, std deviation=1.0
		
		double z = nd.inverseCumulativeProbability(1-(significance)); // Normal Upper Percentile
		
		int numberOfTestCaseNextIter;

		// With zero nonzero partitions the expression evaluates to NaN and the int cast gives 0;
		// with one it gives floor(32.9) = 32, halved to 16.
		if(NonZeroPartitions <= 1){
			numberOfTestCaseNextIter = (int)Math.floor((NonZeroPartitions / (2 * desiredError)) * Math.pow(1 - (2.0 / (9.0 * NonZeroPartitions)) + (Math.sqrt(2.0 / (9.0 * NonZeroPartitions)) * z), 3));

			numberOfTestCaseNextIter = (int)Math.ceil(numberOfTestCaseNextIter/2.0);
			
			for(int i=0 ; i< numberOfPartitions; i++)
				TCPerPartitionNextIter[i] = 0.0;
			return numberOfTestCaseNextIter; // nothing is drawn: the caller hands all cases to the single nonzero partition
		} else{
			// For three nonzero partitions: 10 * (0.889 + 0.333*2.326)^3 is about 46.1, giving 46.
			numberOfTestCaseNextIter = (int)Math.floor(((NonZeroPartitions-1)/ (2*desiredError)) * Math.pow(1 - (2.0/(9.0*(NonZeroPartitions-1))) + (Math.sqrt(2.0/(9.0*(NonZeroPartitions-1)))*z), 3)) ;
		}
		int i;
		// One extra slot because each step writes the next point r[j+1].
		double r[] = new double[numberOfTestCaseNextIter+1];
		r[0] = Math.random()*(1./numberOfTestCaseNextIter);  //random start in [0, 1/numberOfTestCaseNextIter)
		i=0;
		for(int j=0; j<numberOfTestCaseNextIter; j++){
			
			// Points only increase, so i only advances, and each point lands in the first sorted
			// slot whose bound reaches it. With sorted 0.5, 0.3, 0.2 and 46 points, this gives 23,
			// then 13 or 14, then the rest.
			while(r[j]>b[i]){ i++; }
			NT[i]++;
			r[j+1] = r[j]+(1./numberOfTestCaseNextIter);
		} //end_for j

		
		//convert to real partitions (unsorted with 0s)
		for(int k=0; k<prob.size(); k++){
			//find the position of the k-th original probability in the sorted vector
			int index = prob.indexOf(probVectorToStoreIndexes.get(k));
			
			// Maps sorted counts back to the original partition order. A mapped slot is cleared so
			// that the next equal probability resolves to its own sorted slot.
			TCPerPartitionNextIter[k] = NT[index];
			prob.set(index, null);
		}

        return numberOfTestCaseNextIter;
	} //end ImportanceSampling


	public static int[] getTestCasePerPartitionSingleCall(double[] failureRates, double[] previousFailureRate, double[] similarities, double[] previousSimilarityFailureRateBalanceFactors, double[] profileProbabilities, double[] previousISProbabilities, int[] previousTestCasePerPartition)
	{
		// Order matters: the probabilities use this call's balance factors, and the counts use
		// those probabilities.
		double[] similarityFailureRateBalanceFactors = getSimilarityFailureRateBalanceFactors(failureRates,previousFailureRate,previousSimilarityFailureRateBalanceFactors);
		double[] ISprobabilities = getISProbabilities(similarities,failureRates,profileProbabilities,similarityFailureRateBalanceFactors,previousISProbabilities);
		int[] testCasePerPartitionNextIteration = getTestCasePerPartition(ISprobabilities, previousTestCasePerPartition);
		
		// Builds a line such as "3, 23 14 9, p1 p2 p3, r1 r2 r3" on standard output.
		String output = "";
		
		output = output+numberOfPartitions;
		output = output+",";
		for (int i=0; i<numberOfPartitions; i++)
		{
			output = output+" "+testCasePerPartitionNextIteration[i];
		}
		output = output+",";
		for (int i=0; i<numberOfPartitions; i++)
		{
			output = output+" "+ISprobabilities[i];
		}
		output = output+",";
		for (int i=0; i<numberOfPartitions; i++)
		{
			output = output+" "+similarityFailureRateBalanceFactors[i];
		}
		
		System.out.println(output);
		
		return testCasePerPartitionNextIteration;
	} //end_getTestCasePerPartitionSingleCall
	
	
	
} //end_class
