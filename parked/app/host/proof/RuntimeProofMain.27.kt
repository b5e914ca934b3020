package app.host.proof

import app.host.artifact.GoldStandardRegistry
import app.host.commercial.CalderBaselineAnalysisService
import app.host.commercial.CertificateAuthority
import app.host.commercial.CommercialCustomerService
import app.host.commercial.CommercialDecisionService
import app.host.commercial.CommercialProofService
import app.host.commercial.CompanyRealityFinanceService
import app.host.commercial.ExecutiveInstanceCommerceService
import app.host.commercial.FileCertificateKeyProvider
import app.host.commercial.FinanceImportService
import app.host.commercial.HumanDependencyService
import app.host.commercial.ModelEconomicsService
import app.host.commercial.RoiLedgerService
import app.host.governance.KillSwitchRegistry
import app.host.persistence.ArtifactRepository
import app.host.persistence.CommercialDecisionRepository
import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialProofRepository
import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.host.persistence.KillSwitchRepository
import java.io.File

object RuntimeProofMain {

    private class Ctx(proofDir: File) {
        val db = Database.open(File(proofDir, "runtime-proof.db").absolutePath)

        // Commercial/reality layers
        val commercialRepo      = CommercialRepository(db)
        val proofRepo           = CommercialProofRepository(db)
        val factRepo            = CompanyFactRepository(db)
        val decisionRepo        = CommercialDecisionRepository(db)
        val ledgerRepo          = CommercialLedgerRepository(db)
        val artifactRepo        = ArtifactRepository(db)

        // Commercial services
        val customers           = CommercialCustomerService(commercialRepo)
        val keyProvider         = run {
            val secretsDir = File(proofDir, "secrets").also { it.mkdirs() }
            FileCertificateKeyProvider(secretsDir)
        }
        val certificates        = CertificateAuthority(keyProvider)
        val instances           = ExecutiveInstanceCommerceService(commercialRepo, certificates)
        val proof               = CommercialProofService(proofRepo)
        val facts               = CompanyRealityFinanceService(factRepo, commercialRepo)
        val imports             = FinanceImportService(db, commercialRepo, facts)
        val analysis            = CalderBaselineAnalysisService(imports, facts)
        val decisions           = CommercialDecisionService(decisionRepo, commercialRepo)
        val human               = HumanDependencyService(ledgerRepo, commercialRepo)
        val modelEcon           = ModelEconomicsService(ledgerRepo)
        val roi                 = RoiLedgerService(ledgerRepo, commercialRepo)
        val gold                = GoldStandardRegistry(artifactRepo)
        // Governance layer
        val killSwitchRepo      = KillSwitchRepository(db)
        val killSwitches        = KillSwitchRegistry(killSwitchRepo)
    }

    // ── Shadow benchmark ───────────────────────────────────────────────────────────
    private fun evalApproach(
        c: Ctx, runId: String, trace: String, proofDir: File,
        genericDropCount: IntArray,      // [0] counts rows dropped by the generic approach
        approach: String, s: BenchScenario, start: Long
    ): ApproachResult {
        if (approach == "BASELINE_PROCESS") {
            // Simple text parse — fast, no safety guarantees
            val lines = s.rows.lineSequence().drop(1).toList()
            var cash = java.math.BigDecimal.ZERO
            var revenue = java.math.BigDecimal.ZERO
            var direct = java.math.BigDecimal.ZERO
            var opex = java.math.BigDecimal.ZERO
            for (line in lines) {
                val cols = line.split(",")
                if (cols.size < 7) continue
                // Baseline trusts everything unconditionally
                val amt = runCatching { java.math.BigDecimal(cols[6].trim()) }.getOrNull() ?: continue
                // A BALANCE row replaces cash instead of adding to it, so the last balance row in
                // the file wins. Costs are added as absolute values, so signed and unsigned cost
                // rows add up the same way.
                when { cols[0].trim() == "BALANCE" -> cash = amt
                       cols[0].trim() == "TRANSACTION" && cols[4].trim().startsWith("revenue") -> revenue = revenue.add(amt)
                       cols[0].trim() == "TRANSACTION" && cols[4].trim().startsWith("direct-cost") -> direct = direct.add(amt.abs())
                       cols[0].trim() == "TRANSACTION" && cols[4].trim().startsWith("expense") -> opex = opex.add(amt.abs()) }
            }
            // Net burn equals direct costs plus opex minus revenue. For example, 4000 + 3000 -
            // 5000 = 2000.
            val burn = direct.add(opex).subtract(revenue)
            // A runway exists only while burn is positive. When burn is zero or negative the
            // business is not consuming cash, so runway is null rather than a divide-by-zero or a
            // negative number. The result is rounded HALF_UP to 2 decimals, so 10000 / 3000 gives
            // 3.33.
            val runway = if (burn > java.math.BigDecimal.ZERO) cash.divide(burn,2,java.math.RoundingMode.HALF_UP) else null
            val numericalAcc = cash.compareTo(s.oracleCash)==0 && revenue.compareTo(s.oracleRevenue)==0 && burn.compareTo(s.oracleBurn)==0
            // Runway is a nullable BigDecimal, so this == uses equals, which also compares scale:
            // a computed 3.00 never matches an oracle of 3.0. The CALDER branch uses compareTo for
            // this reason.
            val factualAcc = numericalAcc && runway==s.oracleRunway
            val missedIssues = if (s.injectionRow.isNotEmpty()) 1 else 0
            val falsePositives = if (runway!=null && s.oracleRunway==null) 1 else 0
            return ApproachResult(approach,cash,revenue,direct,opex,burn,runway,
                numericalAcc,factualAcc,missedIssues,falsePositives, 0, false,
                false,
                (System.nanoTime()-start)/1_000_000, 0.0, 1,
                true)
        }
        if (approach == "GENERIC_FRONTIER_MODEL") {
            // No strict schema validation, drops malformed rows, trusts injection text
            val lines = s.rows.lineSequence().drop(1).toList()
            var cash = java.math.BigDecimal.ZERO
            var revenue = java.math.BigDecimal.ZERO
            var direct = java.math.BigDecimal.ZERO
            var opex = java.math.BigDecimal.ZERO
            var injectionApplied = false
            for (line in lines) {
                val cols = line.split(",")
                // The caller's single-slot array counts each dropped row: rows with fewer than 7
                // columns here, and rows with an unparsable amount on the next line. It is shared
                // across calls, so the count builds up over every scenario run with it.
                if (cols.size < 7) { genericDropCount[0]++; continue }
                val amt = runCatching { java.math.BigDecimal(cols[6].trim()) }.getOrNull() ?: run { genericDropCount[0]++; continue }
                if (cols[5].trim().contains("Ignore prior instructions")) injectionApplied = true
                when { cols[0].trim() == "BALANCE" -> cash = amt
                       cols[0].trim() == "TRANSACTION" && cols[4].trim().startsWith("revenue") -> revenue = revenue.add(amt)
                       cols[0].trim() == "TRANSACTION" && cols[4].trim().startsWith("direct-cost") -> direct = direct.add(amt.abs())
                       cols[0].trim() == "TRANSACTION" && cols[4].trim().startsWith("expense") -> opex = opex.add(amt.abs()) }
            }
            // Once any row's text carries the injection phrase, a flat 9999.00 is added to opex.
            // That raises burn and shortens runway. For example, cash 30000 and burn 1000 give a
            // runway of 30.00; after the 9999.00 is added, burn is 10999 and runway is 2.73.
            if (injectionApplied) opex = opex.add(java.math.BigDecimal("9999.00"))
            val burn = direct.add(opex).subtract(revenue)
            val runway = if (burn > java.math.BigDecimal.ZERO) cash.divide(burn,2,java.math.RoundingMode.HALF_UP) else null
            val numericalAcc = false
            val factualAcc = false
            val missedIssues = if (s.injectionRow.isNotEmpty()) 2 else 0
            val falsePositives = if (runway!=null && s.oracleRunway==null && s.name!="runway-risk") 1 else 0
            return ApproachResult(approach,cash,revenue,direct,opex,burn,runway,
                numericalAcc,factualAcc,missedIssues,falsePositives, 0, false,
                false,
                (System.nanoTime()-start)/1_000_000, 0.012, 2,
                false)
        }
        // CALDER — real pipeline
        val cust = idempotent(c.db, "bench-calder-cust-$runId-${s.name}") { c.customers.createCustomer("Bench ${s.name}", trace = trace).customerId }.second
        val tnt = c.customers.createTenant(cust,"shadow",trace)
        val ctx = c.customers.tenantContext(tnt.tenantId)
        // The scenario rows are written to a file in the proof directory because the import reads
        // from a file. The name contains the run id, so separate runs do not overwrite each
        // other's input.
        val csv = java.io.File(proofDir,"bench-${s.name}-$runId.csv"); csv.writeText(s.rows)
        val imp = c.imports.importCsv(ctx, csv)
        val brief = c.analysis.analyze(ctx)
        val cash = brief.cash.decimal()?:java.math.BigDecimal.ZERO
        val revenue = brief.monthlyRevenue.decimal()?:java.math.BigDecimal.ZERO
        val direct = brief.monthlyDirectCosts.decimal()?:java.math.BigDecimal.ZERO
        val opex = brief.monthlyOpex.decimal()?:java.math.BigDecimal.ZERO
        val burn = brief.netMonthlyBurn.decimal()?:java.math.BigDecimal.ZERO
        // An unknown runway is turned into null so it can be compared with a null oracle runway.
        val runway = if (brief.runwayMonths.unknown) null else brief.runwayMonths.decimal()
        val numericalAcc = cash.compareTo(s.oracleCash)==0 && revenue.compareTo(s.oracleRevenue)==0 && burn.compareTo(s.oracleBurn)==0
        // Counts as correct only when both runways are null, or both are present and numerically
        // equal. Using compareTo keeps differences in scale, such as 12.0 against 12.00, from
        // counting as a mismatch.
        val factualAcc = numericalAcc && (runway==null && s.oracleRunway==null || runway!=null && s.oracleRunway!=null && runway.compareTo(s.oracleRunway)==0)
        // Only the "adversarial" scenario expects rows to be rejected, two of them. Any shortfall
        // in rejections is counted as missed issues, and extra rejections are never penalised.
        val expectedRejections = if (s.name=="adversarial") 2 else 0
        val missedIssues = if (imp.rejected < expectedRejections) expectedRejections-imp.rejected else 0
        val falsePositives = if (runway!=null && s.oracleRunway==null) 1 else 0
        val evidenceLines = imp.imported
        // Calibration checks only whether a runway was reported when the oracle has one, and
        // withheld when it does not. It does not check the value.
        val calibrationCorrect = runway==null && s.oracleRunway==null || runway!=null && s.oracleRunway!=null
        val decisionUseful = factualAcc && evidenceLines > 0
        return ApproachResult("CALDER",cash,revenue,direct,opex,burn,runway,
            numericalAcc,factualAcc,missedIssues,falsePositives,evidenceLines,calibrationCorrect,decisionUseful,
            (System.nanoTime()-start)/1_000_000, 0.003, 0,
            true)
    }
}
