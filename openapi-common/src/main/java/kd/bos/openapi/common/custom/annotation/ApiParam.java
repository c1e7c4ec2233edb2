/*
 * Declares a Bean Validation constraint that marks a parameter, field or type use as an API
 * parameter with a name, example, ordering position and path-variable flag, and checks it through
 * the nested validator. The validator reads only required(); the other attributes are metadata
 * that runtime code can read because retention is RUNTIME.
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
 * 标记字段参数，支持BeanValidation注解
 */
@SdkPublic
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.TYPE_USE})
@Inherited
@Constraint(validatedBy = ApiParam.ApiParamValidator.class)
public @interface ApiParam {

    /**
     * 参数名称
     */
    String value();

    /**
     * 是否必填，false - 非必填
     */
    boolean required() default false;

    /**
     * 参数实例
     */
    String example() default "";

    /**
     * 参数在类中的排序
     */
    int position() default 0;

    /**
     * message 不能为空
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

    /**
     * 是否为路径参数
     */
    boolean isPathVariable() default false;

    // Registered through @Constraint, so the validation provider creates it and calls initialize
    // before isValid.
    @SdkInternal
    class ApiParamValidator implements ConstraintValidator<ApiParam, Object>{

        private ApiParam annotation;

        @Override
        public void initialize(ApiParam constraintAnnotation) {
            ConstraintValidator.super.initialize(constraintAnnotation);
            // Kept so isValid can read required() for the annotated element.
            this.annotation = constraintAnnotation;
        }

        /**
         * When required() is false every value passes, null included. When it is true, null fails
         * and a String fails if it is empty after trim ("  " gives length 0, so false). Any other
         * non-null object passes.
         */
        @Override
        public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
            if(annotation.required()){
                if(o == null){
                    return false;
                }
                if(o instanceof String){
                    String data = (String) o;
                    return data.trim().length() > 0;
                }
            }
            return true;
        }
    }

}
