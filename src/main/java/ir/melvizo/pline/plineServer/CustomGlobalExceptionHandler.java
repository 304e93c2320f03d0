/*
 * Turns validation failures thrown inside controllers into ApiResult bodies instead of the default
 * error responses. Bean-validation failures on request bodies and ConstraintViolationException
 * both produce an ApiResult with HTTP 200, so clients must read the hasError flag rather than the
 * status code. A third method builds an empty ApiResult with status 404.
 */
package ir.melvizo.pline.plineServer;

import ir.melvizo.pline.plineServer.apiResult.ApiResult;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.method.annotation.HandlerMethodValidationException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class CustomGlobalExceptionHandler
        extends ResponseEntityExceptionHandler {

    protected ResponseEntity<Object> handleMethodArgumentNotValid(
            MethodArgumentNotValidException ex,
            HttpHeaders headers,
            HttpStatusCode status,
            WebRequest request) {

        // Get all errors
        ApiResult body = new ApiResult();

        // Collects only field-level errors, using each error's default message. Global
        // (object-level) errors are not included in the list.
        List<String> errors = ex.getBindingResult()
                .getFieldErrors()
                .stream()
                .map(x -> x.getDefaultMessage())
                .collect(Collectors.toList());

        body.setMessages(errors);
        // hasError is true only when at least one field error was found; an exception with only
        // global errors gives an empty list and false.
        body.setHasError(errors.size() > 0);

        // Keeps the headers passed in, but replaces the status with 200 OK no matter which status
        // the framework supplied.
        return new ResponseEntity(
                body, headers, HttpStatus.OK);
    }

    /**
     * A @Valid list body (the route patterns, IVR keys and the like) fails per element through
     * method validation, not MethodArgumentNotValidException; it gets the same ApiResult.
     */
    @Override
    protected ResponseEntity<Object> handleHandlerMethodValidationException(
            HandlerMethodValidationException ex, HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        ApiResult body = new ApiResult();
        ex.getAllErrors().forEach(x -> body.addMessage(x.getDefaultMessage()));
        body.setHasError(true);
        return new ResponseEntity<>(body, headers, HttpStatus.OK);
    }

    public ResponseEntity<?> handleExceptions(ApiResult exception, WebRequest webRequest)
    {

        ApiResult response = new ApiResult();
        // Returns an ApiResult with no messages and status 404, whatever the arguments contain.
        return new ResponseEntity(response, HttpStatus.NOT_FOUND);

    }

    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<?> handle(ConstraintViolationException constraintViolationException) {

        ApiResult result = new ApiResult();
        result.setHasError(true);

        Set<ConstraintViolation<?>> violations = constraintViolationException.getConstraintViolations();
        if (!violations.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            // Joins all violation messages into one string, each preceded by a space. For example,
            // messages "a" and "b" become " a b", in the set's iteration order.
            violations.forEach(
                  violation -> builder.append(" " + violation.getMessage())
            );

            result.addMessage(builder.toString());

        } else {
            result.addMessage("ConstraintViolationException occured.");
        }

        return ResponseEntity.ok(result);
    }
}
