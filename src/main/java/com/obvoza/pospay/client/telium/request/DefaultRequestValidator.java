package com.obvoza.pospay.client.telium.request;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the Bean Validation constraints declared on the request classes, such as the 12-character
 * transaction id and the minimum amounts; every broken one is logged.
 */
public class DefaultRequestValidator implements RequestValidator {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultRequestValidator.class);

    /**
     * Building the validator is costly and it is thread-safe, so all instances share one.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    @Override
    public boolean validate(TransactionCommand request) {
        // Bean Validation reads the constraints of the runtime class, so the fields of subclasses
        // such as ClosePreAuthRequest are checked too.
        Set<ConstraintViolation<TransactionCommand>> violations = VALIDATOR.validate(request);
        for (ConstraintViolation<TransactionCommand> violation : violations) {
            LOG.warn("Invalid " + request.getClass().getSimpleName() + ": " + violation.getPropertyPath()
                    + " " + violation.getMessage() + " (value " + violation.getInvalidValue() + ")");
        }
        // Every violation has been logged by now, so one call reports all broken rules, not just
        // the first.
        return violations.isEmpty();
    }
}
