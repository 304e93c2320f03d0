/*
 * Serves the list of timings that belong to one time condition, and replaces that whole list in a
 * single request. updateAll first deletes every stored timing for the condition and then loads the
 * parent condition. It attaches each incoming timing to that parent, filling any missing week-day
 * or month bound with All, and saves the lot before writing a user log entry. Failures in that
 * flow come back inside an ApiResult with HTTP 200, not as an error status.
 */
package ir.melvizo.pline.controllers.timeConditions;

import ir.melvizo.pline.enums.Months;
import ir.melvizo.pline.enums.WeekDays;
import ir.melvizo.pline.models.timeConditions.TblTimeCondition;
import ir.melvizo.pline.models.timeConditions.TblTimeConditionTiming;
import ir.melvizo.pline.plineServer.UserLogger;
import ir.melvizo.pline.plineServer.apiResult.ApiResult;
import ir.melvizo.pline.repositories.timeConditions.TimeConditionTimingsRepository;
import ir.melvizo.pline.repositories.timeConditions.TimeConditionsRepository;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins = "*", maxAge = 3600)
@RequestMapping(value = "/time-conditions-timing")
public class TimeConditionTimingController {

    private UserLogger userLogger;
    private TimeConditionTimingsRepository timeConditionTimingsRepository;
    private TimeConditionsRepository conditionsRepository;

    @Autowired
    public void setUserLogger(UserLogger userLogger) {
        this.userLogger = userLogger;
    }

    @Autowired
    public void setTimeConditionTimingsRepository(TimeConditionTimingsRepository timeConditionTimingsRepository) {
        this.timeConditionTimingsRepository = timeConditionTimingsRepository;
    }

    @Autowired
    public void setConditionsRepository(TimeConditionsRepository conditionsRepository) {
        this.conditionsRepository = conditionsRepository;
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> getAll(@PathVariable("id") long id) {
        // The path id is the parent time condition's id. The flag argument is passed as a null
        // Boolean, whereas TimeConditionsController passes true when it counts timings.
        return ResponseEntity.ok(timeConditionTimingsRepository.findAllByTimeConditionId(id, null));
    }

    @PostMapping("/{id}")
    @Transactional
    public ResponseEntity<?> updateAll(@PathVariable("id") Long id, @Valid @RequestBody List<TblTimeConditionTiming> timeConditionTimings) {

        ApiResult apiResult = new ApiResult();

        // Read before the writes: after a failed write the transaction takes no more queries.
        String name = conditionsRepository.findById(id).map(TblTimeCondition::getName).orElse(null);
        try {

            // Remove existing timings
            List<TblTimeConditionTiming> data = timeConditionTimingsRepository.findAllByTimeConditionId(id, null);
            // This is replacement, not merging: the old rows are removed first, so posting an
            // empty list clears every timing of the condition.
            if (!data.isEmpty()) {
                timeConditionTimingsRepository.deleteAll(data);
            }

            //Get Parent
            Optional<TblTimeCondition> tc = conditionsRepository.findById(id);
            // A missing parent stops the update with a thrown Exception before any new timing is
            // saved.
            if (tc.isEmpty())
                throw new Exception("Time condition not found");

            // Save timings
            timeConditionTimings.forEach(timing -> {
                // Each timing is bound to the loaded parent, which overrides any condition given
                // in the request body. For example, a timing sent with only a month range gets
                // weekDayStart and weekDayFinish set to WeekDays.All.
                timing.setTimeCondition(tc.get());
                if (timing.getWeekDayStart() == null) timing.setWeekDayStart(WeekDays.All);
                if (timing.getWeekDayFinish() == null) timing.setWeekDayFinish(WeekDays.All);
                if (timing.getMonthStart() == null) timing.setMonthStart(Months.All);
                if (timing.getMonthFinish() == null) timing.setMonthFinish(Months.All);
            });
            timeConditionTimingsRepository.saveAll(timeConditionTimings);
            // The name comes from a second findById, so the log shows the condition's name as it
            // is stored at that moment.
            userLogger.addLog("Updated Timings of Time Condition (" + conditionsRepository.findById(id).get().getName() + ")");
        } catch (Exception ex) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            apiResult.setHasError(true);
            apiResult.addMessage("These items are not valid. Error in updating.");
            userLogger.addLog("Failed tp Timings of Time Condition (" + name + ")");
            apiResult.addMessage(ex.getMessage());
        }
        return ResponseEntity.ok(apiResult);
    }
}
