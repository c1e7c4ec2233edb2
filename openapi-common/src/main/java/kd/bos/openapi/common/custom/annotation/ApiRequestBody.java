/*
 * Declares a Bean Validation constraint for a request-body method parameter, carrying a
 * description and a required flag, with a nested validator that enforces the flag. Unlike the
 * field-level parameter check, only null counts as missing here, so an empty or blank body value
 * still passes.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * RequestBody
 */
@SdkPublic
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
@Inherited
@Constraint(validatedBy = ApiRequestBody.ApiRequestBodyValidator.class)
public @interface ApiRequestBody {
    /**
     * description of the request body
     *
     * @return description of the request body
     */
    String value() default "";

    /**
     * determines if the request body is required in the request
     *
     * @return if the request body is required
     */
    boolean required() default false;

    /**
     * message
     * @return message
     */
    String message() default "不能为空";

    /**
     * groups
     */
    Class<?>[] groups() default {};

    /**
     * payload
     */
    Class<? extends Payload>[] payload() default {};

    // Instantiated by the validation provider via @Constraint; initialize stores the annotation
    // for isValid to read.
    @SdkInternal
    class ApiRequestBodyValidator implements ConstraintValidator<ApiRequestBody, Object> {

        private ApiRequestBody annotation;

        @Override
        public void initialize(ApiRequestBody constraintAnnotation) {
            ConstraintValidator.super.initialize(constraintAnnotation);
            this.annotation = constraintAnnotation;
        }

        @Override
        public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
            // A required body fails only on null, and an optional one accepts anything, null
            // included; strings and collections get no trimming or emptiness check.
            if(annotation.required()){
                return o != null;
            }
            return true;
        }
    }
}
